/*
 * Lets the user pick a destination folder for one node by walking the compilation's folder tree,
 * starting at the root. setFolder is the one place that changes currFolder and rebuilds the list
 * and header; the up button and a tap on a row both go through it. The move button passes fileNode
 * and the folder on screen to moveFile, then dismisses. The title header and cancel only dismiss.
 */
package com.obtazo.airburn;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class MoveDialog extends DialogFragment {
    /**
     * The node being moved. It is kept out of every listing, so it cannot be chosen as its own
     * destination or entered.
     */
    private Compilation.FileNode fileNode;
    /**
     * The folder on screen, and the destination the move button uses.
     */
    private Compilation.FolderNode currFolder;
    private TextView m_currentFolderNameTextView;
    private TextView m_parentFolderNameTextView;
    private ListView m_listview;
    private View goParentLayout;

    /**
     * The node to move is held in a field, and its id in the fragment arguments, from which a
     * recreated dialog finds the node again.
     */
    public static MoveDialog CreateInstance(Compilation.FileNode fileNode)
    {
        MoveDialog dialog = new MoveDialog();
        dialog.fileNode = fileNode;
        Bundle args = new Bundle();
        args.putInt("file id", fileNode.id);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the framework has no field values, so the node is looked up again
        // by the id CreateInstance put in the arguments.
        if (fileNode == null) fileNode = ABApplication.getCompilation().getFileNode(getArguments().getInt("file id"));
        // Browsing always restarts at the root, also after recreation.
        currFolder = ABApplication.getCompilation().getRootFolder();
        // Inflated without a parent; its size comes from the layout params given to setContentView
        // below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.move_destination, null);
        m_listview = (ListView) view.findViewById(R.id.list);
        m_currentFolderNameTextView = (TextView) view.findViewById(R.id.currentfoldername);
        m_parentFolderNameTextView = (TextView) view.findViewById(R.id.parentfoldername);
        View title = view.findViewById(R.id.titleheader);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoveDialog.this.dismiss();
            }
        });
        goParentLayout = view.findViewById(R.id.toparentlayout);
        View toparent = view.findViewById(R.id.toparentbutton);
        toparent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get parent
                Compilation.FolderNode parent = ABApplication.getCompilation().getParentNode(currFolder);
                // At the root getParentNode gives null, as setFolder also assumes, and the tap
                // changes nothing.
                if (parent != null)
                {
                    currFolder = parent;
                    setFolder(currFolder);
                }
            }
        });
        Button move = (Button) view.findViewById(R.id.movebutton);
        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination is whatever folder is on screen, the root included.
                ABApplication.getCompilation().moveFile(fileNode, currFolder);
                MoveDialog.this.dismiss();
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancelbutton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoveDialog.this.dismiss();
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Portrait takes 70% of the height and 90% of the width; when that makes the dialog wider
        // than tall, the shares swap. On 1080x1920 the box is 972x1344 and stays. On 1920x1080 it
        // is first 1728x756, so it becomes 1344x972.
        int height = outMetrics.heightPixels*70/100;
        int width = outMetrics.widthPixels*90/100;
        if (width > height)
        {
            height = outMetrics.heightPixels*90/100;
            width = outMetrics.widthPixels*70/100;
        }

        Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view,  new ViewGroup.LayoutParams(width, height));

        // Runs after the views are found, since setFolder fills m_listview and both header labels.
        setFolder(currFolder);
        return dialog;
    }

    private void setFolder(Compilation.FolderNode folder)
    {
        currFolder = folder;
        // An empty folder may have a null files list. It is replaced in the model itself by an
        // empty list so the loop can run.
        if (currFolder.files == null) currFolder.files = new ArrayList<Compilation.FileNode>();
        List<Compilation.FileNode> files = new ArrayList<Compilation.FileNode>();
        for(Compilation.FileNode f: currFolder.files)
        {
            // Only folders are offered, and fileNode is left out by reference, so its subtree
            // cannot be reached from here.
            if (f instanceof Compilation.FolderNode && f != fileNode)
            {
                files.add(f);
            }
        }
        // A new adapter is built on every navigation instead of updating the old one.
        CompilationFolderMoveArrayAdapter adapter = new CompilationFolderMoveArrayAdapter(getActivity(), files);
        m_listview.setAdapter(adapter);

        // update header
        Compilation.FolderNode parent = ABApplication.getCompilation().getParentNode(currFolder);
        // A null parent means the root: both labels read home and the up row is hidden.
        if (parent == null)
        {
            // this is in home folder
            m_currentFolderNameTextView.setText(R.string.home);
            m_parentFolderNameTextView.setText(R.string.home);
            goParentLayout.setVisibility(View.GONE);
        }
        else
        {
            m_currentFolderNameTextView.setText(currFolder.displayName);
            goParentLayout.setVisibility(View.VISIBLE);
            Compilation.FolderNode gp = ABApplication.getCompilation().getParentNode(parent);
            // The up row names where it leads, so it shows home when the parent is the root; both
            // texts get a leading space.
            if (gp == null) // parent is the home folder
            {
                m_parentFolderNameTextView.setText(" " + getActivity().getResources().getString(R.string.home));
            }
            else
            {
                m_parentFolderNameTextView.setText(" " + parent.displayName);
            }
        }

    }



    /**
     * Rows for the folders of one level. Tapping a row opens that folder through the outer
     * dialog's setFolder.
     */
    public class CompilationFolderMoveArrayAdapter extends ArrayAdapter<Compilation.FileNode>
    {
        private final Activity context;
        private final List<Compilation.FileNode> list;

        public CompilationFolderMoveArrayAdapter(Activity context,  List<Compilation.FileNode> list) {
            super(context, R.layout.file_item, list);
            this.context = context;
            this.list = list;
        }

        class ViewHolder {
            protected ImageView icon;
            protected TextView text;
            protected TextView size;
            protected TextView number;
            protected LinearLayout itemlayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every call inflates a fresh row and ignores convertView, so the holder is set and
            // read back at once.
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.compilation_move_item, null);
            final ViewHolder viewHolder= new ViewHolder();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
            viewHolder.text =  (TextView) rowView.findViewById(R.id.label);
            viewHolder.size =  (TextView) rowView.findViewById(R.id.size);
            viewHolder.number =  (TextView) rowView.findViewById(R.id.number);
            viewHolder.itemlayout = (LinearLayout) rowView.findViewById(R.id.itemLayout);
            viewHolder.itemlayout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {
                    Compilation.FileNode selectedITem =  (Compilation.FileNode)viewHolder.itemlayout.getTag();
                    if (selectedITem == null) return;

                    // The list holds only folders, yet the cast is still guarded.
                    if (selectedITem instanceof Compilation.FolderNode)
                    {
                        setFolder((Compilation.FolderNode)selectedITem);
                    }
                }
            });

            rowView.setTag(viewHolder);
            // The node is stored in the row's tag so the click listener reads the right node at
            // click time.
            viewHolder.itemlayout.setTag(list.get(position));

            ViewHolder holder = (ViewHolder) rowView.getTag();
            Compilation.FileNode node = list.get(position);
            FileUtil.setIconAsync(node, holder.icon);
            holder.text.setText(node.displayName);
            FileUtil.setTextViewSize(holder.size, node);
            FileUtil.setTextViewNumber(holder.number, node);

            return rowView;
        }



    }
}
