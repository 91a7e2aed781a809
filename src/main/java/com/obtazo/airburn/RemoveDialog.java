/*
 * Confirmation dialog that removes one node by id, then posts OnRemoveFolderEvent carrying the
 * caller's groupPosition. Both values are copied into the saved state and read back in onCreate,
 * because a fragment recreated by the framework does not keep the fields CreateInstance set.
 */
package com.obtazo.airburn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class RemoveDialog extends DialogBase {
    /**
     * -1 until CreateInstance or the saved state supplies an id.
     */
    private Integer fileId = -1;
    private int groupPosition;
    public static RemoveDialog CreateInstance(Integer fileId, int groupPosition)
    {
        RemoveDialog dialog = new RemoveDialog();
        dialog.groupPosition = groupPosition;
        dialog.fileId = fileId;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retrieve data from saved instance state bundle, or from initialization
        if(savedInstanceState != null){
            // onCreate runs before onCreateDialog, so the delete handler sees the restored values.
            fileId = savedInstanceState.getInt("fileId");
            groupPosition = savedInstanceState.getInt("groupPosition");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceStatus) {

        savedInstanceStatus.putInt("fileId", fileId);
        savedInstanceStatus.putInt("groupPosition", groupPosition);
        super.onSaveInstanceState(savedInstanceStatus);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.remove_item, null))
        .setTitle(R.string.android)
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                // removeFiles takes a list, so the single id is wrapped in one.
                ids.add(fileId);
                ABApplication.getCompilation().removeFiles(ids);
                Events.OnRemoveFolderEvent event = new Events.OnRemoveFolderEvent();
                // The event carries only the position passed by the caller; the removed id is not
                // included.
                event.groupPosition = groupPosition;
                EventBus.getDefault().post(event);
            }
        })
        .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists by the time onStart runs, so getDialog returns it here for styling.
        MainActivity.setAlertDialogDivider((AlertDialog) getDialog());
    }
}
