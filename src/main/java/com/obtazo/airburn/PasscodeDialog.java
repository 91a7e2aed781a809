/*
 * Shows the passcode dialog only when the client that ClientHolder keeps for the connection's app
 * id is not connected. The field starts with the saved passcode. OK saves the trimmed text to
 * Setting and then hands it to the connection for the server id stored in Setting. Cancel only
 * closes the dialog.
 */
package com.obtazo.airburn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.obtazo.airborne.client.util.ClientHolder;

/**
 * Asks for the passcode the PC shows, which the SRP authentication of a connection needs. The
 * last one entered is kept in Setting and handed to the client again at start-up.
 */
public class PasscodeDialog {

    public static void askIfNotConnected(Activity activity) {
        final Connection connection = ABApplication.getConnection();
        // An early return here means no dialog is shown while a connection is up.
        if (ClientHolder.getInstance(connection.getAppId(), activity).getClient().IsConnected())
            return;

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_passcode, null);
        final EditText et = (EditText) view.findViewById(R.id.passcode);
        et.setText(Setting.getPasscode());
        // Selecting the saved passcode lets the first keystroke replace it.
        et.selectAll();

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.passcode_title)
                .setMessage(R.string.passcode_message)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Trimming drops stray spaces. Nothing checks for an empty entry, so it is
                        // saved and passed on like any other.
                        String passcode = et.getText().toString().trim();
                        Setting.setPasscode(passcode);
                        connection.setPasscode(Setting.getServerId(), passcode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        MainActivity.setAlertDialogDivider(dialog);
    }
}
