/*
 * Confirmation dialog for deleting a project. "Yes" posts an OnClearProjectEvent on the default
 * EventBus for a subscriber to act on. "No" does nothing beyond the dialog closing itself.
 */
package com.obtazo.airburn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

public class DeleteProjectDialog extends DialogBase {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_delete_project)
				.setTitle(R.string.delete_project)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Events.OnClearProjectEvent event = new Events.OnClearProjectEvent();
						EventBus.getDefault().post(event);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				}
		});
		return builder.create();
	}
}
