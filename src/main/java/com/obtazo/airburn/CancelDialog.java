/*
 * Asks the user to confirm discarding the selection; yes returns MainActivity to the compilation
 * screen through gotoCompilation(null), and no just lets the dialog close without further action.
 */
package com.obtazo.airburn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class CancelDialog extends DialogBase {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.discard_selection).setTitle(R.string.back)
      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int id) {
         ((MainActivity)getActivity()).gotoCompilation(null);
       }
      })
      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int id) {
         // User cancelled the dialog
       }
    });
    return builder.create();
  }
}
