/*
 * Lets the user pick music, photo or video files from the device's MediaStore and add them to the
 * current compilation. onCreateView sets up the action bar and three category labels, restores or
 * resets state, and loads the chosen category into `files` through one of the MediaStore query
 * methods. Selected items are kept as absolute paths in `addfiles`. Checkbox clicks, the
 * select-all task and image preview results change that list, and then refreshFullometer sums
 * sizes on a background thread so setFullometer can draw them against the disc capacity. The
 * static `objectId` is a generation token: background tasks keep a copy and stop or drop their
 * results once onCreate or onDestroy replaces it. onAdd passes the selection to the compilation
 * folder given by `initFolderId`.
 */
package com.obtazo.airburn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.obtazo.airburn.ThreeStateCheckBox.onCheckedChange;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilelistFragment extends ListFragment {
    /**
     * Static, so it outlives a single fragment instance. setCurrentDir sets it from
     * m_selectLastRootPath, and onDestroyView sets it from the last directory shown.
     */
    private static String DefaultFolder = "/";
    /**
     * Generation token, replaced with a new random UUID in onCreate and onDestroy. SelectAllTask
     * and CalcFullometerTask compare the id they were built with against this value, and they stop
     * or discard their work when the two differ.
     */
    public static String objectId = "-1";

    private ImageButton m_selectAllButton;
    private TextView m_add_file_title;
    private View m_select_layout ;
    private TextView m_select_file_count;
    private ProgressBar m_fullometer_progress;
    private TextView m_fullometer_text;

    /**
     * Id of the compilation folder that receives the files in onAdd. It stays -1 unless the
     * arguments or the saved state supply "Init folder Id".
     */
    private int initFolderId = -1;
    /**
     * Entries shown in the list. After onCreateView only its contents are replaced and the list
     * object is kept. The adapter reads its own copy, which notifyDataSetChanged refreshes.
     */
    private ArrayList<FileEntry> files;
    private File currentDir;
    private ArrayAdapter<FileEntry> adapter = null;
    /**
     * Absolute paths of the selected items. It can hold directory paths too, because setFileCheck
     * adds a directory's own path after its children.
     */
    private  ArrayList<String> addfiles = new ArrayList<String>();
    /**
     * Cached file count and byte size of the compilation's root folder. -1 means not read yet.
     * CalcFullometerTask loads both on its first run and reuses them afterwards.
     */
    private int fullometer_num = -1;
    private long fullometer_size = -1;

    /**
     * Paths of the entries in the current folder, used by select-all. When it is empty,
     * SelectAllTask builds it from the shown entries, and setCurrentDirAndChilren clears it.
     */
    private ArrayList<String> currentFolder = new ArrayList<String>();
    /**
     * Paths already in the compilation, loaded at the end of onCreateView. setFileCheck adds a
     * path only when this list is non-null and does not contain it, so nothing can be selected
     * while it is null.
     */
    private ArrayList<String> compilationFiles = null;
    /**
     * Direction flag set by SelectAllTask and kept in the instance state.
     */
    private boolean isSelectAll = true;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathLayout;
    /**
     * Root label and root path used by the path bar, where the root path prefix is shown as the
     * label. onEvent also compares the root path with currentDir to decide whether Back leaves the
     * screen.
     */
    private String m_selectLastRootName = "";
    private String m_selectLastRootPath = "";
    /**
     * Spinner position of the category whose files are loaded. It starts at 0 to match the initial
     * fillFiles call.
     */
    private int m_selectIndex = 0;
    /**
     * Category labels shown in the spinner. fillFiles picks a query by comparing against these
     * same strings.
     */
    private ArrayList<String> rootList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new token here makes any task left running by an earlier instance give up.
        objectId = UUID.randomUUID().toString();
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is missing from the arguments.
            initFolderId = args.getInt("Init folder Id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.filelist, container,
                false);
        // Hides the standard home, title and logo and shows the add_file_actionbar layout instead;
        // initAddFileTitle binds the views inside it.
        setHasOptionsMenu(false);
        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        getActivity().getActionBar().setDisplayUseLogoEnabled(false);
        getActivity().getActionBar().setCustomView(R.layout.add_file_actionbar);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        View actionBarView = getActivity().getActionBar().getCustomView();
        // A fresh list and adapter are built on every view creation. The adapter keeps a copy, so
        // it must be kept in step through notifyDataSetChanged.
        files = new ArrayList<FileEntry>();
        adapter = new InteractiveArrayAdapter(getActivity(), files);
        initAddFileTitle(actionBarView);
        initFullometer(view);
        // Filled only when empty, so the labels survive a recreated view within the same instance.
        if(rootList.size() <= 0) fillRootList();
        // With no category to show, the fragment goes back to the compilation and returns no view.
        if(rootList.size() < 1){
            ((MainActivity) getActivity()).gotoCompilation(null);
            return null;
        }
        // These keys mirror the ones written in onSaveInstanceState. A fresh start resets the
        // selection and the current directory through setCurrentDir.
        if (savedInstanceState != null) {
            addfiles = savedInstanceState.getStringArrayList("add_files");
            currentDir = new File(savedInstanceState.getString("current_dir"));
            isSelectAll = savedInstanceState.getBoolean("select_all");
            initFolderId = savedInstanceState.getInt("Init folder Id");
            m_selectLastRootPath = savedInstanceState.getString("lastrootpath");
        } else {
            setCurrentDir();
        }
        Spinner rootSpinner = ((Spinner) view.findViewById(R.id.rootspinner));
        rootSpinner.setAdapter(new RootSpinnerAdapter(getActivity(), R.layout.file_list_root_spinner_item, rootList));
        // Passing true to setSelection animates to position 0. A later selection callback for the
        // same position is ignored by the m_selectIndex guard below, so the list is not rebuilt
        // twice.
        rootSpinner.setSelection(0, true);
        rootSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // if current selected item equal i, return to avoid construct again.
                if(m_selectIndex == i) return;
                m_selectIndex = i;
                // Only the label is updated here, and the list is rebuilt for the new category.
                m_selectLastRootName = rootList.get(m_selectIndex);
                File file = new File(m_selectLastRootPath);
                fillFiles(rootList.get(m_selectIndex));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Shows the compilation's root totals at once; the background calculation started in
        // onStart later replaces them with totals that include the selection.
        initFullometer();
        setListAdapter(adapter);
        // Loads the category at m_selectIndex, which is music on a fresh instance.
        fillFiles(rootList.get(m_selectIndex));
        // Loaded after the first fill. Until this line runs, setFileCheck adds nothing.
        compilationFiles = ABApplication.getCompilation().getFilePaths();
        // Subscribes onEvent for back presses; onDestroyView unregisters it.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Resets the selection to empty and select-all to true. It opens the default folder, which it
     * first sets from m_selectLastRootPath.
     */
    private void setCurrentDir() {
        m_selectLastRootName = rootList.get(0);
        DefaultFolder = m_selectLastRootPath;
        addfiles = new ArrayList<String>();
        currentDir = new File(DefaultFolder);
        isSelectAll = true;
    }

    /**
     * Binds the custom action bar views: the done button calls onAdd and the select-all button
     * calls selectAll.
     */
    private void initAddFileTitle(View actionBarView) {
        m_add_file_title = (TextView)actionBarView.findViewById(R.id.add_file_title);
        m_select_layout = actionBarView.findViewById(R.id.select_layout);
        m_select_file_count = (TextView)actionBarView.findViewById(R.id.file_count_text);
        ImageButton done = (ImageButton)actionBarView.findViewById(R.id.done);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdd();
            }
        });
        m_selectAllButton = (ImageButton)actionBarView.findViewById(R.id.select_all);
        m_selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }


        });
    }

    /**
     * Refreshes the action bar mode and draws the root folder's count, using its size as both the
     * current and the projected value, so no pending additions appear.
     */
    public void initFullometer() {
        refreshButton();
        Compilation.FolderNode rootFolder = ABApplication.getCompilation().getRootFolder();
        setFullometer(rootFolder.number,
                rootFolder.fileSize, rootFolder.fileSize);
    }

    /**
     * Binds the fullometer views and the breadcrumb path bar. Tapping the fullometer bar opens the
     * settings activity through MainActivity.
     */
    private void initFullometer(final View view) {
        m_fullometer_text = (TextView) view.findViewById(R.id.fullometertext);
        m_fullometer_progress = (ProgressBar) view.findViewById(R.id.fullometer);
        pathLayout = (LinearLayout)view.findViewById(R.id.pathlayout);
        pathScrollView = (HorizontalScrollView) view.findViewById(R.id.pathScrollView);
        view.findViewById(R.id.fullometerbar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ( (MainActivity) getActivity()).gotoSettingActivity();
            }
        });
    }

    /**
     * Builds the three category labels. Their order sets the spinner positions: music 0, photo 1,
     * video 2.
     */
    private void fillRootList(){
        rootList = new ArrayList<String>();
        List<StorageVolumn> volumeList = StorageVolumn.getVolumnList(getActivity());
        for (StorageVolumn volumn:volumeList) {
        }
        new File("/sdcard/Download").exists();
        rootList.add(getString(R.string.music));
        rootList.add(getString(R.string.photo));
        rootList.add(getString(R.string.video));
    }

    /**
     * Queries the external image store for file paths, newest modified first, and returns a
     * FileEntry for each file that still exists and is not hidden. It returns an empty list when
     * the cursor is null or has no rows. Inside do-while, continue jumps to the while test, so
     * skipped rows still move the cursor on.
     */
    public ArrayList<FileEntry> getAllImages() {
        Cursor cursor;
        cursor = getActivity().getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI ,
                new String[] {MediaStore.Images.Media.DATA}, null , null , "date_modified DESC");
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        if(cursor != null && cursor.moveToNext()){
            do {
                int columnIndex = cursor.getColumnIndex( MediaStore.Images.Media.DATA );
                String file_path  = cursor.getString(columnIndex);
                File media_file = new File( file_path );
                if(!media_file.exists() || media_file.isHidden()) continue;
                list.add(new FileEntry(getContext(), media_file));
            } while (cursor.moveToNext());
            Log.e("TAG", "tell me image count " + list.size() );
        }
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Same flow as getAllImages, against the external video store, ordered by newest modified
     * first.
     */
    public ArrayList<FileEntry> getAllVideo() {
        Cursor cursor;
        //query all video's path
        cursor = getActivity().getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI ,
                new String[] {Video.Media.DATA}, null , null , "date_modified DESC");
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        if(cursor != null && cursor.moveToNext()){
            do {
                int columnIndex = cursor.getColumnIndex( Video.Media.DATA );
                String file_path  = cursor.getString(columnIndex);
                File media_file = new File( file_path );
                if(!media_file.exists() || media_file.isHidden()) continue;
                list.add(new FileEntry(getContext(), media_file));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Same flow as getAllImages, against the external audio store, ordered by newest modified
     * first.
     */
    public ArrayList<FileEntry> getAllMusic() {
        Cursor cursor;
        cursor = getActivity().getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI ,
                new String[] {Audio.Media.DATA}, null , null , "date_modified DESC");
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        if(cursor != null && cursor.moveToNext()){
            do {
                int columnIndex = cursor.getColumnIndex( Audio.Media.DATA );
                String file_path  = cursor.getString(columnIndex);
                File media_file = new File( file_path );
                if(!media_file.exists() || media_file.isHidden()) continue;
                list.add(new FileEntry(getContext(), media_file));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }


    /**
     * Recomputes the fullometer each time the fragment becomes visible, which includes returning
     * from the preview activity.
     */
    @Override
    public void onStart() {
        refreshFullometer();
        super.onStart();
    }

    /**
     * Drops entries whose files were deleted while the fragment was in the background.
     */
    @Override
    public void onResume() {
        validateFiles();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Invalidates the token so tasks still running for this instance stop at their next check.
        objectId = UUID.randomUUID().toString();
    }

    @Override
    public void onDestroyView() {
        // Remembers the last directory in the static field so a later instance can reuse it.
        if(currentDir != null)
            DefaultFolder = currentDir.getAbsolutePath();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }


    /**
     * EventBus delivers events to this method by its name. Back only cancels the screen when the
     * current directory is the root path; otherwise nothing happens.
     */
    public void onEvent(Events.OnBackPressEvent onBackPressEvent){
        Log.e("test_log", "onEvent: " );
        if (m_selectLastRootPath.equalsIgnoreCase(currentDir.getPath())){
            onCancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pauses the shared image loader during a fling and resumes it for idle or touch
                // scrolling, so thumbnails are not decoded for rows that fly past.
                if (scrollState ==  SCROLL_STATE_FLING) {
                    pauseWork(true);
                } else {
                    pauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

    }

    private void pauseWork(boolean pauseWork) {
        FileUtil.imageLoader.setPauseWork(pauseWork);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys read back in onCreateView. currentDir must be non-null here.
        outState.putStringArrayList("add_files", addfiles);
        outState.putString("current_dir", currentDir.toString());
        outState.putBoolean("select_all", isSelectAll);
        outState.putInt("Init folder Id", initFolderId);
        outState.putString("lastrootpath", m_selectLastRootPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Passes copies of the entries, the selection and the folder paths, so the background thread
     * works on its own lists. addfiles is replaced only in onPostExecute, on the UI thread. Each
     * call gets its own single-thread executor, and shutdown after submission lets that thread end
     * once the task is done.
     */
    private void selectAll() {
        ArrayList<FileEntry> folderfiles = new ArrayList<FileEntry>(this.files);
        ArrayList<String> alladdfiles = new ArrayList<String>(this.addfiles);
        ArrayList<String> folderList = new ArrayList<String>(currentFolder);
        SelectAllTask task = new SelectAllTask(this, objectId, folderfiles, alladdfiles, folderList);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, new File[]{currentDir});
        executor.shutdown();
    }

    /**
     * Replaces the shown entries with the result of one MediaStore query chosen by label. An
     * unknown label leaves the list empty. The query runs on the calling UI thread.
     */
    private void fillFiles(String select) {
        files.clear();
        if (select.equals(getString(R.string.video))){
            files.addAll(getAllVideo());
        } else if (select.equals(getString(R.string.photo))){
            files.addAll(getAllImages());
        }else if (select.equals(getString(R.string.music))){
            files.addAll(getAllMusic());
        }
        notifyDataSetChanged();
    }

    private void validateFiles() {
        try {
            if (files != null && files.size() > 0) {
                ArrayList<FileEntry> removeList = null;
                // Missing files are collected first and removed afterwards, because removing from
                // `files` while the for-each loop runs over it would throw
                // ConcurrentModificationException.
                for (FileEntry file : files) {
                    if (file.getFile().exists()) continue;
                    if (removeList == null) removeList = new ArrayList<>();
                    removeList.add(file);
                }
                if (removeList != null) {
                    for (FileEntry file : removeList) {
                        files.remove(file);
                        String path = file.getFile().getAbsolutePath();
                        if (addfiles.contains(path))
                            addfiles.remove(path);

                        // Drops the size cache entry keyed by the parent directory's path, so that
                        // directory's size is recomputed without the deleted file.
                        FileEntry.sizeCache.remove(file.getFile().getParentFile().getAbsolutePath());
                    }
                    notifyDataSetChanged();
                    refreshFullometer();
                }
            }
        } catch (Exception e) {
            // Any failure during cleanup is printed and the list is left as it was at that point.
            e.printStackTrace();
        }
    }

    /**
     * Converts bytes to MiB by dividing by 1024 twice, so 734003200 bytes become 700.0. The bar
     * max is the disc format's capacity from DiscFormatType.maxSizeOf, primary progress shows the
     * current size, and secondary progress shows the projected size. When the larger of the two is
     * above the capacity, the warning drawable and theme colour are used.
     */
    private void setFullometer(int num, long currentSize, long projectedSize) {
        double currentMb = (double) currentSize / 1024 / 1024;
        double projectedMb = (double) projectedSize / 1024 / 1024;
        double big = Math.max(currentMb, projectedMb);

        DiscFormatType discType = DiscFormatType.valueOf(Setting.getDiscFormatId());
        MainActivity ma = (MainActivity) getActivity();
        // The fullometer task can finish after the fragment has been detached. In that case
        // nothing is drawn.
        if (ma == null) return;
        String discTypeStr = ma.getDiscTypeString(discType);
        int maxSize = DiscFormatType.maxSizeOf(discType);
        String text = Util.getFullometerString(discTypeStr, num, projectedMb);
        m_fullometer_progress.setMax(maxSize);
        // The int casts truncate, so 700.9 MiB shows as 700.
        m_fullometer_progress.setProgress((int) currentMb);
        m_fullometer_progress.setSecondaryProgress((int) projectedMb);
        m_fullometer_text.setText(text);

        if (big > maxSize) {
            m_fullometer_progress.setProgressDrawable(getResources().getDrawable(
                    R.drawable.disc_contain_warn_processbar));
            m_fullometer_text.setTextColor(getResources().getColor(R.color.themecolor));
        } else {
            m_fullometer_progress.setProgressDrawable(getResources().getDrawable(
                    R.drawable.disc_contain_processbar));
            m_fullometer_text.setTextColor(getResources().getColor(R.color.info_text_color));
        }
    }

    /**
     * Leaves at once when nothing is selected; otherwise asks for confirmation through
     * CancelDialog.
     */
    public void onCancel() {
        if (addfiles.size() == 0) {
            ((MainActivity) getActivity()).gotoCompilation(null);
        } else {
            CancelDialog dialog = new CancelDialog();
            dialog.show(getChildFragmentManager(), "cancel select");
        }
    }

    /**
     * Adds every selected path to the compilation folder with id initFolderId, then shows that
     * folder.
     */
    public void onAdd() {
        Compilation.FolderNode folder = ((Compilation.FolderNode) ABApplication.getCompilation().getFileNode(initFolderId));
        ABApplication.getCompilation().addFiles(addfiles, folder);

        ((MainActivity) getActivity()).gotoCompilation(folder);
    }

    /**
     * Switches the action bar between the plain title (empty selection) and the selection counter
     * with the select-all button.
     */
    private void refreshButton() {
        if (addfiles.size() > 0) {
            refreshActionBar(true);
        } else {
            refreshActionBar(false);
        }
    }


    /**
     * Synchronized, so callers on different threads do not interleave the list swap. It cancels
     * the old entries' workers before dropping them, so their async loads stop. Clearing
     * currentFolder makes the next select-all rebuild it from the new entries.
     */
    public synchronized void setCurrentDirAndChilren(File dir, ArrayList<FileEntry> children) {
        currentFolder.clear();
        currentDir = dir;
        setPathLink(currentDir);
        for (FileEntry file : files){
            file.cancelWorker();
        }
        files.clear();
        files.addAll(children);
        notifyDataSetChanged();
        refreshFullometer();
    }

    private void notifyDataSetChanged() {
        // Clears the cached check states so each row's checkbox is recomputed against addfiles.
        FileEntry.clearCheckStateCache();
        if (adapter != null) {
            ((InteractiveArrayAdapter) adapter).setFileEntryList(files);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the breadcrumb. With root path "/a" and label "Music", the path "/a/b/c" becomes
     * "Music/b/c" and is shown as "> Music / b / c". The tags are "/a", "/a/b" and "/a/b/c", and
     * every crumb except the last is clickable. Paths that do not exist leave the bar unchanged.
     */
    private void setPathLink(File path){
        if (!path.exists())
            return;
        pathLayout.removeAllViewsInLayout();   //移除目前的子View
        // pathItem[0] is the absolute path up to any File.pathSeparator character; the branch
        // below shows the raw path when the split yields nothing.
        String[] pathItem = path.getAbsolutePath().split(File.pathSeparator);
        if(pathItem ==null || pathItem.length == 0){
            TextView tv = getTextView();
            tv.setText(path.getPath());
            pathLayout.addView(tv);
            return;
        }

        String tagpath = pathItem[0];
        // The root path prefix is replaced with the root label before splitting on "/", so the
        // first crumb reads as the category name.
        pathItem = tagpath.startsWith(m_selectLastRootPath) ? tagpath.replaceFirst(m_selectLastRootPath, m_selectLastRootName).split("/") : tagpath.split("/");
        tagpath = m_selectLastRootPath;
        for (int i=0; i<pathItem.length; i++) {
            String pathStr = pathItem[i];
            if (pathStr.length() == 0) continue;         //原始路徑以"/"為開始，會得到一個空白item

            if(i > 0){
                tagpath = tagpath + "/" + pathStr;
                final TextView tv_sp = getTextView();
                tv_sp.setText("/");
                pathLayout.addView(tv_sp);
            }else{
                final TextView tv_sp = getTextView();
                tv_sp.setText(">");
                pathLayout.addView(tv_sp);
            }
            final TextView tv = getTextView();
            tv.setText(pathStr);
            tv.setTag(tagpath);                          //設定Tag
            // The last crumb is the current directory, so it keeps the normal colour and gets no
            // click listener.
            if( i+1<pathItem.length ) {
                tv.setTextColor(getResources().getColorStateList(R.drawable.textview_click));
                tv.setOnClickListener(new PathClickListener());    //設定TextView的click事件
            }
            //設定LinearLayout的佈局
            LinearLayout.LayoutParams layoutParams = GetLayoutParams(10, 10, 0, 0);
            //添加新的View
            pathLayout.addView(tv,layoutParams);
        }
        // Scrolls the bar so the deepest crumb is visible.
        scrollToBottom(pathScrollView, pathLayout);
    }

    /**
     * Posting to a Handler makes the scroll run after the pending layout pass, once widths are
     * measured. The offset is the content width minus the visible width, clamped at 0; for example
     * 900 - 600 scrolls to 300, and a narrower content stays at 0. The Handler binds to the
     * calling thread's Looper, so this must be called from a Looper thread such as the UI thread.
     */
    public static void scrollToBottom(final View scroll, final View inner) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredWidth() - scroll.getWidth();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(offset, 0);
            }
        });
    }

    /**
     * Creates a single-line sans-serif crumb; the size comes from the dimen in pixels, and
     * COMPLEX_UNIT_PX avoids scaling it a second time.
     */
    private TextView getTextView(){
        TextView tv = new TextView(getActivity());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.rootSpinner_size));
        tv.setTypeface(Typeface.SANS_SERIF);
        tv.setTextColor(getResources().getColor(R.color.normal_text_color));
        tv.setLines(1);
        return tv;
    }

    class PathClickListener implements OnClickListener {
        public void onClick(View v) {
            // The tag holds the cumulative directory path set in setPathLink.
            File nextPath = new File((String) v.getTag());
        }
    }

    /************************************
     * 定义添加路径所需的LinearLayout的LayoutParams *
     ************************************/
    protected LinearLayout.LayoutParams GetLayoutParams(int leftMar, int rightMar,
                                                        int wight, int hight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = leftMar;
        params.rightMargin = rightMar;
        // A zero width keeps WRAP_CONTENT for both dimensions, even when a height is passed.
        if(wight!=0){
            params.width=wight;
            params.height=hight;
        }
        return params;
    }


    /**
     * Selects or deselects a path and, for a directory, its whole subtree, children first. Items
     * rejected by FileUtil.isCanAdded are skipped together with their subtree. Selecting a
     * directory D holding x and y adds "D/x", "D/y" and then "D", each only if it is not already
     * in the list and not already in the compilation. When listFiles returns null, the directory's
     * own path is left unchanged.
     */
    public void setFileCheck(File target, boolean select, ArrayList<String> dstFileList) {
        if (!FileUtil.isCanAdded(target)) {
            return;
        }

        String path = target.getAbsolutePath();
        if (select) {
            if (target.isDirectory()) {
                File[] children = target.listFiles();
                if (children == null) return;
                for (File file : children) {
                    setFileCheck(file, true, dstFileList);
                }
            }
            if ((!dstFileList.contains(path)) && (compilationFiles != null && !compilationFiles.contains(path))) {
                dstFileList.add(path);
            }
        } else {
            if (target.isDirectory()) {
                File[] children = target.listFiles();
                if (children == null) return;
                for (File file : children) {
                    setFileCheck(file, false, dstFileList);
                }
            }
            if (dstFileList.contains(path)) {
                dstFileList.remove(path);
            }
        }
    }

    /**
     * Toggles the selection of the whole current folder off the UI thread. doInBackground picks
     * the direction and changes the alladdfiles copy. onPostExecute puts that copy into addfiles
     * only if the fragment generation and the directory are unchanged.
     */
    private class SelectAllTask extends AsyncTask<File, Void, Boolean>{
        private File selectDir;
        private Fragment caller;
        private ProgressDialog waitDialog;
        private String callerId;
        private ArrayList<FileEntry> folderfiles;
        private ArrayList<String> alladdfiles;
        private ArrayList<String> folderList;

        public SelectAllTask(Fragment caller, String callerId, ArrayList<FileEntry> folderfiles, ArrayList<String> alladdfiles, ArrayList<String> folderList){
            this.caller = caller;
            this.callerId = callerId;
            this.folderfiles = folderfiles;
            this.alladdfiles = alladdfiles;
            this.folderList = folderList;
        }

        @Override
        protected void onPostExecute(Boolean v) {
            // A different token means the fragment that started the task is gone, so its result is
            // dropped.
            if(!callerId.equals(objectId)) return;
            if (caller == null || selectDir == null || !v || isCancelled()) return;
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
            // If the user moved to another directory meanwhile, the result belongs to the old one
            // and is discarded.
            if (v && selectDir.getAbsolutePath().equals(currentDir.getAbsolutePath())) {
                addfiles = alladdfiles;
                notifyDataSetChanged();
                refreshFullometer();
            }
        }

        /**
         * Adds every acceptable path under dir depth-first, with each directory added before its
         * contents. It stops once the fragment generation changes.
         */
        private void getSubFileList(File dir,  ArrayList<String> list) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if(!callerId.equals(objectId)) return;
                    if(!FileUtil.isCanAdded(f)) continue;
                    if (f.isDirectory()) {
                        list.add(f.getAbsolutePath());
                        getSubFileList(f, list);
                    } else {
                        list.add(f.getAbsolutePath());
                    }
                }
            }
        }


        @Override
        protected Boolean doInBackground(File... dir) {

            if (dir[0] == null) return false;

            // runOnUiThread calls this object's run() directly on the UI thread. It builds a
            // non-cancelable indeterminate dialog, whose Back key cancels the task and the dialog.
            // After 100 ms it posts show(), unless the thread is interrupted or the caller is
            // gone.
            final Thread showDialogThread = new Thread() {
                @Override
                public void run() {
                    if (caller != null && caller.getActivity() == null)
                        return;
                    else if (caller == null)
                        return;
                    waitDialog = new ProgressDialog(caller.getActivity());
                    waitDialog.setTitle("");
                    waitDialog.setMessage(caller.getString(R.string.querying_filesys));
                    waitDialog.setIndeterminate(true);
                    waitDialog.setCancelable(false);
                    waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                SelectAllTask.this.cancel(true);
                                waitDialog.cancel();
                            }
                            return false;
                        }
                    });
                    try {
                        Thread.sleep(100);
                        if (isInterrupted()) {
                            return;
                        } else if (caller == null) return;
                        caller.getActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (caller == null) return;
                                        if (caller.getActivity() == null) return;
                                        if (waitDialog != null) waitDialog.show();
                                    }
                                });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            if (caller == null || isCancelled()) return false;
            caller.getActivity().runOnUiThread(showDialogThread);

            if (isCancelled()) return false;
            // Past these checks, selectDir is set, and onPostExecute needs it to accept the
            // result.
            if (dir == null) return false;
            if (dir.length == 0) return false;
            selectDir = dir[0];
            // An empty folder path list is rebuilt from the shown entries.
            if (folderList.size() == 0) {
                for (FileEntry file : folderfiles) folderList.add(file.getFile().getAbsolutePath());
            }
            if(!callerId.equals(objectId)) return false;
            // select all if any entry is neither added yet nor in the compilation, otherwise deselect all
            isSelectAll = false;
            // With entries A (already selected) and B (neither selected nor in the compilation), B
            // sets isSelectAll and everything is selected. If every entry is either selected or in
            // the compilation, everything is deselected. While compilationFiles is null, every
            // path counts as covered.
            for (String path : folderList) {
                if (isCancelled() || !callerId.equals(objectId)) return false;
                if (alladdfiles.contains(path))
                    continue;
                else if (compilationFiles == null || compilationFiles.contains(path))
                    continue;
                else {
                    isSelectAll = true;
                    break;
                }
            }
            if (showDialogThread.isAlive()) {
                try {
                    showDialogThread.interrupt();
                } catch (Exception e) {
                }
            }
            // After acting, the flag is left as the opposite of the action taken, and it is saved
            // with the instance state. Each step rechecks cancellation and the token so an
            // abandoned run stops early.
            if (isSelectAll) {
                isSelectAll = false;
                for (FileEntry file : folderfiles) {
                    if (isCancelled() || !callerId.equals(objectId)) return false;
                    setFileCheck(file.getFile(), true, alladdfiles);
                }
            } else {
                isSelectAll = true;
                for (FileEntry file : folderfiles) {
                    if (isCancelled() || !callerId.equals(objectId)) return false;
                    setFileCheck(file.getFile(), false, alladdfiles);
                }
            }
            return true;
        }

    }

    /**
     * true means the selection is not empty. The counter counts only paths that are regular files,
     * so ["D", "D/x", "D/y"] shows 2; each path is checked on disk on the UI thread.
     */
    private void refreshActionBar(boolean clear) {
        if (clear) {
            m_add_file_title.setVisibility(View.GONE);
            m_select_layout.setVisibility(View.VISIBLE);
            m_selectAllButton.setVisibility(View.VISIBLE);
            int selectFileCount = 0;
            for(String path : addfiles){
                File file = new File(path);
                if(file.isFile()){
                    selectFileCount = selectFileCount + 1;
                }
            }
            m_select_file_count.setText( selectFileCount + " " + m_select_file_count.getContext().getString(R.string.file_selected));
        } else {
            m_selectAllButton.setVisibility(View.GONE);
            m_add_file_title.setVisibility(View.VISIBLE);
            m_select_layout.setVisibility(View.GONE);
            m_select_file_count.setText(null);
        }
    }


    /**
     * Computes the fullometer figures. onPreExecute snapshots addfiles on the UI thread,
     * doInBackground adds the selected files' count and bytes to the compilation baseline, and
     * onPostExecute draws the result. With a root of 10 files and 500 MiB plus 2 selected files of
     * 100 MiB, it calls setFullometer(12, 500 MiB, 600 MiB), with sizes passed in bytes.
     */
    private class CalcFullometerTask extends AsyncTask<Void, Void, Long> {
        private ArrayList<String> files;

        private long msize;
        private int madd_num;
        private long madd_size;
        private String callerId;

        public CalcFullometerTask(String callerId) {
            this.callerId = callerId;
            msize = 0;
            madd_num = 0;
            madd_size = 0;
        }

        @Override
        protected void onPostExecute(Long v) {
            if (isCancelled()) return;
            setFullometer(madd_num, msize, madd_size);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no snapshot, files stays null and doInBackground cancels the task.
            if (addfiles == null) return;
            files = new ArrayList<String>(addfiles);
        }

        @Override
        protected Long doInBackground(Void... voids) {
            long fsize = fullometer_size;
            int fnum = fullometer_num;
            // A negative cached value means not loaded yet, so the root folder's totals are read
            // and cached below.
            if (fsize < 0 || fnum < 0) {
                fsize = ABApplication.getCompilation().getRootFolder().fileSize;
                fnum = ABApplication.getCompilation().getRootFolder().number;
            }
            // On a null snapshot or a stale token the task cancels itself, so onPostExecute is
            // replaced by onCancelled and nothing is drawn.
            if (files != null && callerId.equals(objectId)) {
                fullometer_num = fnum;
                fullometer_size = fsize;
                long addSize = fsize;
                for (String path : files) {
                    if (!callerId.equals(objectId)) {
                        cancel(true);
                        return null;
                    }
                    File file = new File(path);
                    // Directory paths in the selection add nothing; only regular files count
                    // toward the number and the bytes.
                    if (file.isFile()) {
                        fnum++;
                        addSize += file.length();
                    }
                }

                msize = fsize;
                madd_num = fnum;
                madd_size = addSize;
            } else {
                cancel(true);
            }

            return null;
        }
    }

    /**
     * Updates the action bar at once and recomputes the totals in the background. Each call has
     * its own executor, so calls can overlap, and whichever finishes last sets the displayed
     * values.
     */
    public void refreshFullometer() {
        refreshButton();
        CalcFullometerTask task = new CalcFullometerTask(objectId);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor);
        executor.shutdown();
    }

    /**
     * ArrayAdapter gets the fragment's list for its count, while getView reads a private copy. The
     * bounds check in getView covers a moment when the two differ in size.
     */
    public class InteractiveArrayAdapter extends ArrayAdapter<FileEntry> {

        private final Activity context;
        private List<FileEntry> list;

        private boolean isUpdating = false;


        public InteractiveArrayAdapter(Activity context, List<FileEntry> list) {
            super(context, R.layout.file_item, list);
            this.context = context;
            this.list = new ArrayList<FileEntry>(list);
        }

        public void setFileEntryList(List<FileEntry> list) {
            // Copies the list so later changes to `files` do not show in the rows until the next
            // call.
            this.list = new ArrayList<FileEntry>(list);
        }

        class ViewHolder {
            protected ImageView icon;
            protected TextView text;
            protected TextView size;
            protected TextView number;
            protected ThreeStateCheckBox checkbox;
            protected LinearLayout itemlayout;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (position < 0 || position >= list.size()) return null;
            // Set while a row is being bound, so checkbox callbacks fired by state changes made
            // inside getView are not treated as user clicks.
            isUpdating = true;
            View view;
            final FileEntry entry = list.get(position);
            if (convertView == null) {
                LayoutInflater inflator = context.getLayoutInflater();
                view = inflator.inflate(R.layout.file_item, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.text = (TextView) view.findViewById(R.id.label);
                viewHolder.size = (TextView) view.findViewById(R.id.size);
                viewHolder.number = (TextView) view.findViewById(R.id.number);
                viewHolder.itemlayout = (LinearLayout) view.findViewById(R.id.itemLayout);
                // The entry is read from the checkbox tag, so a recycled row always opens the
                // entry it currently shows. Only non-directory entries are opened.
                viewHolder.itemlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filename = viewHolder.text.getText().toString();
                        FileEntry entry = (FileEntry) viewHolder.checkbox.getTag();
                        String filepath = currentDir.getPath();
                        if (filepath.endsWith(File.separator))
                            filepath += filename;
                        else
                            filepath += File.separator + filename;
                        File file = entry.getFile();
                        if (!file.isDirectory()) {
                            openFile(file);
                        }
                    }
                });
                viewHolder.checkbox = (ThreeStateCheckBox) view.findViewById(R.id.check);
                viewHolder.checkbox.setEnabled(false);
                viewHolder.checkbox.setChecklistener(new onCheckedChange() {
                    @Override
                    public void onCheckClick(View v) {
                        // Ignores callbacks raised while getView is setting the state.
                        if (isUpdating) return;
                        final FileEntry tag = (FileEntry) viewHolder.checkbox.getTag();
                        ThreeStateCheckBox box = (ThreeStateCheckBox) v;
                        tag.removeCheckState(box);
                        // CHECKED selects the entry and its subtree; NOT_CHECKED and HALF_CHECKED
                        // both deselect it.
                        switch (box.getCheckState()) {
                            case ThreeStateCheckBox.NOT_CHECKED:
                                setFileCheck(tag.getFile(), false, addfiles);
                                break;
                            case ThreeStateCheckBox.HALF_CHECKED:
                                setFileCheck(tag.getFile(), false, addfiles);
                                break;
                            case ThreeStateCheckBox.CHECKED:
                                setFileCheck(tag.getFile(), true, addfiles);
                                break;
                        }
                        refreshFullometer();
                    }
                });

                view.setTag(viewHolder);
                // The checkbox tag carries the row's current entry. It is set again when a view is
                // reused, because both listeners read the entry from it.
                viewHolder.checkbox.setTag(list.get(position));
            } else {
                view = convertView;
                ((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            entry.setIconAsync(holder.icon);
            holder.text.setText(entry.getName());
            holder.checkbox.setEnabled(false);
            // Resets the checkbox before the async loaders fill in the size, the item count and
            // the check state computed from addfiles.
            holder.checkbox.setInitState(ThreeStateCheckBox.NOT_CHECKED, ThreeStateCheckBox.CHECKED);
            entry.setSizeNumberAsync(holder.size, holder.number, null);
            entry.setCheckStateAsync(holder.checkbox, addfiles);
            isUpdating = false;
            return view;
        }
    }

    /**
     * Dropdown rows come from getItemView, which reads the list given to the constructor. The
     * closed spinner uses getSpinnerView, which reads rootList, and the two refer to the same list
     * here. Both inflate a new row on every call and ignore convertView.
     */
    public class RootSpinnerAdapter extends ArrayAdapter {


        private Context context;
        private List<String> list;


        public RootSpinnerAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            list = objects;
        }


        public View getItemView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View row = inflater.inflate(R.layout.file_list_root_spinner_item, parent, false);
            ((TextView) row.findViewById(R.id.itemheader)).setText(list.get(position));
            return row;
        }


        public View getSpinnerView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View row = inflater.inflate(R.layout.file_list_root_spinner, parent, false);
            ((TextView) row.findViewById(R.id.itemheader)).setText(rootList.get(position));
            return row;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getSpinnerView(position, convertView, parent);
        }

    }

    public void openFile(File file){
        try {

            Intent intent = new Intent();
            Uri uri = Uri.fromFile(file);
            String extendedName = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extendedName.equalsIgnoreCase("jpg") || extendedName.equalsIgnoreCase("png")){
                intent.setClass(getActivity(), ImagePreviewActivity.class);
                intent.putExtra("file id", getIndex(file.getAbsolutePath()));
                intent.putExtra("select", addfiles.contains(file.getAbsolutePath()));
                intent.putExtra("on editing", true);
                intent.putExtra("adding file", true);
                intent.putExtra("file path", file.getAbsolutePath());
                startActivityForResult(intent, 1);
                return;
            }
            String mimetype =MimeTypeMap.getSingleton().getMimeTypeFromExtension(extendedName);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            if (mimetype == null) mimetype = "*/*";
            else if (mimetype.equals("text/texmacs")) mimetype = "video/*";
            intent.setDataAndType(uri , mimetype);
            startActivity(Intent.createChooser(intent, getString(R.string.open_using)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear, case-insensitive search of the shown entries; returns -1 when the path is not among
     * them.
     */
    private int getIndex(String path) {
        for (int i = 0; i < files.size(); i++){
            if (files.get(i).getFile().getAbsolutePath().equalsIgnoreCase(path)){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only successful replies to request code 1, the image preview.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            int id = data.getExtras().getInt("file id");
            // With an index inside the list the returned index selects the entry; otherwise the
            // returned path is added to or removed from the selection directly.
            if (files != null && id >= 0 && id < files.size()) {
                File file = files.get(id).getFile();
                if (file != null) {
                    // Going through setFileCheck applies the compilation filter, and the button
                    // and rows are refreshed at once. onStart, which runs again on return,
                    // recomputes the fullometer.
                    setFileCheck(file, data.getExtras().getBoolean("select result"), addfiles);
                    refreshButton();
                    notifyDataSetChanged();
                }

            } else {
                boolean result = data.getExtras().getBoolean("select result");
                String path = data.getExtras().getString("file path");

                // This branch edits addfiles directly and skips setFileCheck's compilation filter;
                // a path is added only once and removed only if present.
                if (result && !addfiles.contains(path)) {
                    addfiles.add(path);
                }else if (!result && addfiles.contains(path)){
                    addfiles.remove(path);
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
