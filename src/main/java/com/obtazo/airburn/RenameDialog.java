/*
 * Renames one node. The text field starts with the current display name and its base name
 * selected, and a watcher keeps the Rename button in step with the typed name. On Rename the node
 * is renamed and OnRenameFolderEvent is posted, unless the check against currFolder or
 * isValidFileName fails. Only fileId goes into the saved state; currFolder is rebuilt from it.
 */
package com.obtazo.airburn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

public class RenameDialog extends DialogBase {
    private Integer fileId = -1;
    /**
     * currFolder is kept by this instance; a recreated dialog takes the file's parent instead.
     * groupPosition is not stored.
     */
    public static RenameDialog CreateInstance(Compilation.FolderNode currFolder, Integer fileId, int groupPosition)
    {
        RenameDialog dialog = new RenameDialog();
        dialog.currFolder = currFolder;
        dialog.fileId = fileId;
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retrieve data from saved instance state bundle, or from initialization
        if(savedInstanceState != null){
            fileId = savedInstanceState.getInt("fileId");
            // A recreated dialog finds the folder as the parent of the node with the saved id.
            currFolder = ABApplication.getCompilation().getParentNode(ABApplication.getCompilation().getFileNode(fileId));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceStatus) {

        savedInstanceStatus.putInt("fileId", fileId);
        super.onSaveInstanceState(savedInstanceStatus);
    }

    /**
     * Null until onShow, so the watcher does nothing before the dialog is shown.
     */
    private Button positiveButton;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();


        View view = inflater.inflate(R.layout.rename_folder, null);
        final EditText et = (EditText) view.findViewById(R.id.displayname);
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();

        Compilation.FileNode file = ABApplication.getCompilation().getFileNode(fileId);
        final String displayName = file.displayName;
        et.setText(displayName);
        et.addTextChangedListener(new TextWatcher() {
            // The text before the latest edit, kept so an edit that makes the name invalid can be
            // undone.
            String beforeTextString = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = null;
                if (positiveButton != null) {
                    String filename = et.getText().toString();
                    // The base name is the text before the last dot: report.final.pdf gives
                    // report.final, and notes stays notes. .hidden gives an empty name, which
                    // disables the button.
                    if (filename.lastIndexOf(".") != -1) {
                        name = filename.substring(0, filename.lastIndexOf("."));
                    } else {
                        name = filename;
                    }

                    // The 255 limit counts only the base name, not the extension.
                    if (name == null || name.length() > 255 || name.trim().length() == 0) {
                        positiveButton.setEnabled(false);
                    } else if (!isValidFileName(filename)) {
                        // Putting back the old text fires this watcher again, which checks that
                        // text and sets the button. The cursor returns to where the edit began.
                        et.setText(beforeTextString);
                        et.setSelection(start);
                    } else {
                        positiveButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                beforeTextString = et.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A folder name is selected whole. For a file only the part before the last dot is
        // selected, so song.mp3 selects song and typing keeps the extension.
        if (file instanceof Compilation.FolderNode) {
            et.selectAll();
        } else {
            int index = displayName.lastIndexOf(".");
            if (index == -1) {
                et.selectAll();
            } else {
                et.setSelection(0, index);
            }
        }


        builder.setView(view)
        .setTitle(R.string.rename)
        .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String filename = et.getText().toString();
                String name = null;
                if (filename.lastIndexOf(".") != -1)
                {
                    name = filename.substring(0,filename.lastIndexOf("."));
                }
                else
                {
                    name = filename;
                }

                // Compares the whole new name with the display names of the other nodes in
                // currFolder, ignoring case. If the check fails, the dialog still closes without
                // renaming.
                if (!existedWithSameName(filename)&& isValidFileName(name))
                {
                    ABApplication.getCompilation().renameFile(ABApplication.getCompilation().getFileNode(fileId), filename);
                    // Posted only when the rename happened; the event carries no data.
                    Events.OnRenameFolderEvent event = new Events.OnRenameFolderEvent();
                    EventBus.getDefault().post(event);
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });


        final AlertDialog dialog = builder.create();
        // An AlertDialog's buttons exist only once it is shown, so the positive button is fetched
        // here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            }
        });

        return dialog;
    }

    /**
     * Skips the node being renamed by id, so changing only its case, as from a to A, is allowed.
     * Returns false when currFolder or its list is null.
     */
    private boolean existedWithSameName(String name)
    {
        if (currFolder != null && currFolder.files != null)
        {
            for(Compilation.FileNode f : currFolder.files)
            {
                if (f.id != fileId && f.displayName != null && f.displayName.equalsIgnoreCase(name))
                {
                    return true;
                }
            }
        }
        return  false;
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.setAlertDialogDivider((AlertDialog) getDialog());
    }



    /**
     * Set by CreateInstance or rebuilt in onCreate, and read only by existedWithSameName.
     */
    private Compilation.FolderNode currFolder;
}
