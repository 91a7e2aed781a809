/*
 * Base dialog that gives subclasses a name check: not blank, at most 255 characters, and none of /
 * \ < > * : ? | ".
 */
package com.obtazo.airburn;

import androidx.fragment.app.DialogFragment;

public class DialogBase extends DialogFragment {
	protected static boolean isValidFileName(String name) {
		if (name == null || name.length() > 255 || name.trim().length() == 0) {
			return false;
		}
		return name.matches("[^/\\\\<>*:?|\"]+");
	}
}
