/*
 * Shows the compilation's folder tree as an expandable list and lets the user browse into folders,
 * sort them, check files for removal, open them, and move toward adding files or burning. The view
 * built in onCreateView picks the folder to show from saved state, then arguments, then the root,
 * and setFolder hands that folder's own file list to a fresh InteractiveExpandableAdapter. Events
 * from the greenrobot EventBus and from child dialogs change the compilation, and each handler
 * then redraws the list, the disc fullness gauge, the menu and the burn button. Checked state is
 * shared through two static lists that setFileCheck fills and isChecked reads by walking up the
 * parent chain.
 */
package com.obtazo.airburn;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.airburn.Compilation.FileNode;
import com.obtazo.airburn.Compilation.FolderNode;
import com.obtazo.uicommon.activity.ExploreNeroProductsActivity;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompilationFragment extends Fragment {
	/**
	 * Sort orders the compilation list can use; the int value is what Setting stores, and
	 * valueOf(int) maps it back.
	 */
	public enum SORT_TYPE {
		sort_by_alpha(0), sort_by_time(1), sort_by_type(2),
		sort_by_size(3);

		private int value;

		private SORT_TYPE(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		/**
		 * Maps 0 to 3 onto the four orders; any other number gives null rather than throwing.
		 */
		public static SORT_TYPE valueOf(int value) {
			switch (value) {
			case 0:
				return sort_by_alpha;
			case 1:
				return sort_by_time;
			case 2:
				return sort_by_type;
			case 3:
				return sort_by_size;
			default:
				return null;
			}
		}
	}

	/**
	 * Static so the comparator classes and other code share one order; onCreateView reloads both
	 * it and asc from Setting, and onSort(type, asc) overwrites both.
	 */
	public static SORT_TYPE sortType = SORT_TYPE.sort_by_time;
	public static boolean asc = true;

	/**
	 * The folder whose files are listed; -1 in currentFolderId and in saved state stands for the
	 * root.
	 */
	private Compilation.FolderNode currFolder;
	private int currentFolderId = -1;
	/**
	 * Static, so checks survive a new fragment instance; outEditing clears both lists. checkFiles
	 * holds explicitly checked nodes, and unCheckFiles holds nodes unchecked beneath a checked
	 * ancestor.
	 */
	private static ArrayList<Compilation.FileNode> checkFiles;
	private static ArrayList<Compilation.FileNode> unCheckFiles;
	private BaseExpandableListAdapter adapter = null;
	private ExpandableListView m_listview;
	private ProgressBar m_fullometer_progress;
	private TextView m_fullometer_text;
	private View m_bottom_bar;
	private View burnbutton;
	private ViewGroup m_empty_compilation;
	/**
	 * True while the list shows check boxes instead of expand arrows.
	 */
	private boolean isEditing = false;
	/**
	 * Set by the first back press at the root and cleared 2000 ms later; a second press inside
	 * that window finishes the activity.
	 */
	private boolean isShouldExit = false;
	/**
	 * True means the select-all menu item will check everything next; after it does, this turns
	 * false and the item reads select none.
	 */
	private boolean isSelectAll = true;
	/**
	 * Group whose move button opened the last MoveDialog, kept so the lifecycle callback knows
	 * which row to collapse.
	 */
	private int moveGroupPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null)
			currentFolderId = bundle.getInt("Init folder Id");
		// Watches only this fragment's direct child fragments (the false flag), so dialogs shown
		// with getChildFragmentManager are seen here.
		getChildFragmentManager().registerFragmentLifecycleCallbacks(
				new FragmentManager.FragmentLifecycleCallbacks() {
					// A closed MoveDialog may have taken its row out of this folder.
					@Override
					public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
						// The isResumed check skips the teardown of dialogs while the fragment
						// itself is going away, when the list must not be touched.
						if (f instanceof MoveDialog && isResumed()) {
							removeFolder(moveGroupPosition);
						}
					}
				}, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.compilation,
				container, false);
		setHasOptionsMenu(true);
		m_bottom_bar = layout.findViewById(R.id.bottombar);

		m_listview = (ExpandableListView) layout
				.findViewById(R.id.compilationlist);
		// A null indicator hides the default expand arrow; getGroupView draws its own arrow
		// instead.
		m_listview.setGroupIndicator(null);
		m_listview
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// Expanding one group collapses every other, so at most one row shows its
						// remove, rename and move buttons.
						if (adapter != null) {
							for (int i = 0; i < adapter.getGroupCount(); i++) {
								if (groupPosition != i) {
									m_listview.collapseGroup(i);
								}
							}
						}
					}
				});
		m_fullometer_text = (TextView) layout.findViewById(R.id.fullometertext);
		m_fullometer_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).gotoSettingActivity();
			}
		});
		m_fullometer_progress = (ProgressBar) layout
				.findViewById(R.id.fullometer);
		m_empty_compilation = (ViewGroup) layout
				.findViewById(R.id.emptycompilation);

		TextView infoStartText = (TextView) layout
				.findViewById(R.id.info_start_text);
		CharSequence text = Util
				.removePlaceHolder(this
						.getString(R.string.info_start_page_header));

		infoStartText.setText(text);

		RelativeLayout addbutton = (RelativeLayout) layout
				.findViewById(R.id.addbuttonLayout);
		addbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).gotoFilelist(currFolder);
			}
		});

		burnbutton = (LinearLayout) layout.findViewById(R.id.burnbutton);
		burnbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).gotoServerlist();
			}
		});

		// Saved state wins over the arguments, so a recreated fragment returns to the folder last
		// shown, not the one it was opened with.
		if (savedInstanceState != null) {
			isSelectAll = savedInstanceState.getBoolean("select_all");
			isEditing = savedInstanceState.getBoolean("editing");
			currentFolderId = savedInstanceState.getInt("current_folder_id");
			if (currentFolderId < 0)
				currFolder = ABApplication.getCompilation().getRootFolder();
			else {
				// Ids are new in a new process, so the saved one may no longer name a folder.
				FileNode node = ABApplication.getCompilation().getFileNode(currentFolderId);
				currFolder = node instanceof FolderNode ? (FolderNode) node
						: ABApplication.getCompilation().getRootFolder();
			}
		} else if (currentFolderId != -1) {
			FileNode node = ABApplication.getCompilation().getFileNode(
					currentFolderId);
			if (node instanceof FolderNode) {
				currFolder = (FolderNode) node;
			} else {
				currFolder = ABApplication.getCompilation().getRootFolder();
			}
		} else {
			currFolder = ABApplication.getCompilation().getRootFolder();
		}

		// The static lists are created once and reused by every later instance.
		if (checkFiles == null) {
			checkFiles = new ArrayList<Compilation.FileNode>();
		}
		if (unCheckFiles == null) {
			unCheckFiles = new ArrayList<Compilation.FileNode>();
		}

		// Sort settings must be loaded before setFolder, because setFolder sorts the list straight
		// away.
		getSortType();
		getSortAsc();
		setFolder(currFolder);

		// A restored edit mode keeps its restored select-all toggle.
		if (isEditing) {
			boolean selectAll = isSelectAll;
			// onEditing forces isSelectAll back to true, so the restored value is held in a local
			// and put back after it.
			onEditing();
			isSelectAll = selectAll;
		}

		refreshButton();

		// Registered here and unregistered in onDestroyView, so events reach only a fragment that
		// has a view.
		EventBus.getDefault().register(this);

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		setUserVisibleHint(false);

		outState.putBoolean("select_all", isSelectAll);
		outState.putBoolean("editing", isEditing);
		// The folder id is saved rather than the node; onCreateView looks it up again and falls
		// back to the root when it no longer names a folder.
		outState.putInt("current_folder_id",
				currFolder != null ? currFolder.id : -1);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshFullometer();
		// Runs on every start because the add button size depends on the current screen metrics.
		resizeAddButton();
	}

	@Override
	public void onResume() {
		// Validation runs before the gauge and button refresh so that both read the compilation
		// after validateFiles(true) has updated it.
		validateFiles();
		refreshFullometer();
		refreshButton();
		super.onResume();
	}

	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		m_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses only during a fling and resumes in the idle and
				// touch-scroll states, so thumbnails are not decoded while rows fly past.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					FileUtil.imageLoader.setPauseWork(true);
				} else {
					FileUtil.imageLoader.setPauseWork(false);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
	}

	/**
	 * Handles back from the activity and the action bar home item, in priority: go up one folder,
	 * then leave edit mode, then the press-twice-to-exit check.
	 */
	@SuppressWarnings("unused")
	public void onEvent(Events.OnBackPressEvent event) {
		if (currFolder != ABApplication.getCompilation().getRootFolder()) {
			FolderNode parent = ABApplication.getCompilation().getParentNode(
					currFolder);
			// A folder with no parent found falls through to the root behaviour rather than
			// staying put.
			if (parent != null) {
				setFolder(parent);
				return;
			}
		}

		if (isEditing) {
			outEditing();
		} else {
			if (isShouldExit) {
				if (MainActivity.getToast() != null) {
					MainActivity.getToast().cancel();
				}
				getActivity().finish();
			} else {
				isShouldExit = true;
				// The Handler uses the calling thread's looper, so the reset runs on that thread
				// two seconds later.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isShouldExit = false;
					}
				}, 2000);
				// The toast is kept on MainActivity so the exiting press can cancel it before the
				// activity finishes.
				MainActivity.setToast(Toast
						.makeText(getActivity(),
								getString(R.string.press_again_to_exit),
								Toast.LENGTH_SHORT));
				MainActivity.getToast().show();
			}
		}
	}

	private void getSortType() {
		sortType = SORT_TYPE.valueOf(Setting.getSortType());
	}

	private void getSortAsc() {
		asc = Setting.getSortAsc();
	}

	/**
	 * Delivered on the main thread by EventBus; groupPosition is the row the dialog acted on.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(Events.OnRemoveFolderEvent event) {
		removeFolder(event.groupPosition);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(Events.OnRenameFolderEvent event) {
		updateFileListUI();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(Events.OnClearProjectEvent event) {
		clearProject();
		refreshButton();
		refreshFullometer();
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Empties the root's file list, recalculates sizes from the top, and saves the compilation
	 * before redrawing the list.
	 */
	private void clearProject() {
		ABApplication.getCompilation().getRootFolder().files.clear();
		ABApplication.getCompilation().refreshSize(null);
		ABApplication.getCompilation().save(
				getActivity().getApplicationContext());
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	private void resizeAddButton() {

		// onStart can run before the fragment is attached, when getView and getActivity are not
		// usable.
		if (!isAdded()) {
			return;
		}
		View view = getView().findViewById(R.id.space);

		RelativeLayout addbutton = (RelativeLayout) getView().findViewById(
				R.id.addbuttonLayout);
		DisplayMetrics m = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);

		float screenWidth = m.widthPixels;
		float screenHeight = m.heightPixels;
		// Sizes scale from an 800-unit reference. On a 1080 by 1920 screen the height is (1920 -
		// 240) / 800 * 380 = 798 and the width 1080 / 800 * 640 = 864; on 480 by 800 they are 266
		// and 384.
		float addbuttonHeight = (screenHeight - 240) / (float) 800 * 380;
		float addbuttonWidth = screenWidth / (float) 800 * 640;

		boolean isTail = false;
		// A button taller than 380 px, as on the larger screen above, gets a 30 px spacer above
		// it; smaller screens get 5 px.
		if (addbuttonHeight > 380) {
			isTail = true;
		}

		if (isTail) {
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 30));
		} else {
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 5));
		}

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				(int) addbuttonWidth, (int) addbuttonHeight);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		param.topMargin = 50;

		addbutton.setLayoutParams(param);
	}

	/**
	 * Makes folder the listed one; a null folder is stored but leaves the list, bar and title
	 * unchanged.
	 */
	public void setFolder(FolderNode folder) {
		currFolder = folder;
		if (currFolder == null) {
			return;
		}
		if (currFolder.files == null) {
			currFolder.files = new ArrayList<Compilation.FileNode>();
		}
		// The adapter holds the folder's own list, so onSort's in-place sorting and removals
		// elsewhere show after notifyDataSetChanged without a new adapter.
		adapter = new InteractiveExpandableAdapter(getActivity(),
				currFolder.files);
		m_listview.setAdapter(adapter);
		onSort();
		// Inside a subfolder the bottom bar is hidden and the title shows the folder name; at the
		// root the up arrow appears only while editing.
		if (currFolder != ABApplication.getCompilation().getRootFolder()) {
			m_bottom_bar.setVisibility(View.GONE);
			getActivity().getActionBar().setDisplayOptions(
					ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
							| ActionBar.DISPLAY_SHOW_TITLE);
			getActivity().getActionBar().setTitle(currFolder.displayName);
			getActivity().getActionBar().setIcon(R.drawable.action_logo2);
		} else {
			m_bottom_bar.setVisibility(View.VISIBLE);
			getActivity()
					.getActionBar()
					.setDisplayOptions(
							ActionBar.DISPLAY_HOME_AS_UP
									| ActionBar.DISPLAY_SHOW_HOME);
			getActivity().getActionBar().setIcon(R.drawable.action_logo);
			if (!isEditing) {
				getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
			}
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Exceptions are printed and dropped, so a failed validation leaves the list as it was.
	 */
	private void validateFiles() {
		try {
			ABApplication.getCompilation().validateFiles(true);
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Enters edit mode; every exit from it goes through outEditing, which also clears the shared
	 * check lists.
	 */
	private void onEditing() {
		burnbutton.setVisibility(View.INVISIBLE);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		isEditing = true;
		isSelectAll = true;
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		refreshFullometer();
		getActivity().invalidateOptionsMenu();
		refreshButton();
	}

	private void outEditing() {
		burnbutton.setVisibility(View.VISIBLE);
		// Inside a subfolder the up arrow stays, because it still leads to the parent folder.
		if (currFolder == ABApplication.getCompilation().getRootFolder()) {
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		}
		isEditing = false;

		checkFiles.clear();
		unCheckFiles.clear();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		refreshFullometer();
		getActivity().invalidateOptionsMenu();
		refreshButton();
	}

	/**
	 * Case-insensitive name order, A to Z when asc is true.
	 */
	public class SortByAlpha implements Comparator<Object> {
		@Override
		public int compare(Object file1, Object file2) {
			Compilation.FileNode source = (Compilation.FileNode) file1;
			Compilation.FileNode target = (Compilation.FileNode) file2;
			if (asc)
				return source.displayName.compareToIgnoreCase(target.displayName);
			else
				return target.displayName.compareToIgnoreCase(source.displayName);
		}
	}

	/**
	 * Orders by node id; with asc true the higher id comes first, so ids 3 and 7 list as 7, 3.
	 */
	public class SortByTime implements Comparator<Object> {
		@Override
		public int compare(Object file1, Object file2) {
			Compilation.FileNode source = (Compilation.FileNode) file1;
			Compilation.FileNode target = (Compilation.FileNode) file2;
			if (asc)
				return (source.id > target.id) ? -1 : 1;
			else
				return (source.id > target.id) ? 1 : -1;
		}
	}

	/**
	 * With asc true folders come before files; with it false files come first.
	 */
	public class SortByType implements Comparator<Object> {
		@Override
		public int compare(Object object1, Object object2) {
			Compilation.FileNode file1 = (Compilation.FileNode) object1;
			Compilation.FileNode file2 = (Compilation.FileNode) object2;
			// Folder first
			if (!(file1 instanceof Compilation.FolderNode)
					&& file2 instanceof Compilation.FolderNode) {
				return (asc == true) ? 1 : -1;
			}
			if (file1 instanceof Compilation.FolderNode
					&& !(file2 instanceof Compilation.FolderNode)) {
				return (asc == false) ? 1 : -1;
			}
			// Folders compare equal, and since Collections.sort is stable they keep their current
			// order among themselves.
			if ((file1 instanceof Compilation.FolderNode && (file2 instanceof Compilation.FolderNode))) {
				return 0;
			}
			// file here
			int value;
			int extensionIndex1 = 0;
			int extensionIndex2 = 0;
			// lastIndexOf returns -1 for a name without a dot, giving index 0, so the whole name
			// is compared as its extension.
			extensionIndex1 = file1.displayName.lastIndexOf(".") + 1;
			extensionIndex2 = file2.displayName.lastIndexOf(".") + 1;
			if (extensionIndex1 < 0
					|| extensionIndex1 > file1.displayName.length()
					|| extensionIndex2 < 0
					|| extensionIndex2 > file2.displayName.length()) {
				return 0;
			}
			// Compares extensions ignoring case: for a.MP3 and b.jpg, jpg sorts before MP3, so
			// b.jpg comes first when asc is true.
			value = file1.displayName.substring(extensionIndex1)
					.compareToIgnoreCase(file2.displayName
							.substring(extensionIndex2));
			return (asc == true) ? value : -value;
		}
	}

	public class SortBySize implements Comparator<Object> {
		@Override
		public int compare(Object file1, Object file2) {
			Compilation.FileNode node1 = (Compilation.FileNode) file1;
			Compilation.FileNode node2 = (Compilation.FileNode) file2;
			// Smaller files first when asc is true; equal sizes keep their order.
			if (node1.fileSize == node2.fileSize)
				return 0;
			if (asc)
				return (node1.fileSize > node2.fileSize) ? 1 : -1;
			else
				return (node1.fileSize > node2.fileSize) ? -1 : 1;
		}
	}

	/**
	 * Applies a new order chosen by the caller and re-sorts the shown folder at once.
	 */
	public void onSort(SORT_TYPE type, boolean sortAsc) {
		sortType = type;
		asc = sortAsc;
		onSort();
	}

	/**
	 * Sorts only the current folder's list, in place; empty or missing lists are left alone.
	 */
	private void onSort() {
		if (currFolder == null || currFolder.files == null
				|| currFolder.files.isEmpty()) {
			return;
		}
		switch (sortType) {
		case sort_by_alpha: {
			Collections.sort(currFolder.files, new SortByAlpha());
			break;
		}
		case sort_by_time: {
			Collections.sort(currFolder.files, new SortByTime());
			break;
		}
		case sort_by_type: {
			Collections.sort(currFolder.files, new SortByType());
			break;
		}
		case sort_by_size: {
			Collections.sort(currFolder.files, new SortBySize());
			break;
		}
		default:
			break;
		}
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshButton() {
		if (isEditing) {
			int selectNumber = checkFiles.size();
		}

		// The burn button and the empty-compilation hint depend on the whole compilation, not the
		// folder shown.
		if (!ABApplication.getCompilation().isEmpty()) {
			burnbutton.setEnabled(true);
			m_empty_compilation.setVisibility(View.GONE);
		} else {
			burnbutton.setEnabled(false);
			m_empty_compilation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checking moves a node into checkFiles and out of unCheckFiles. Unchecking removes an
	 * explicitly checked node; otherwise it records the node in unCheckFiles as an exception under
	 * a checked ancestor. Neither list gains duplicates.
	 */
	public void setFileCheck(Compilation.FileNode file, boolean checked) {
		if (checked) {
			if (unCheckFiles.contains(file)) {
				unCheckFiles.remove(file);
			}
			if (!checkFiles.contains(file)) {
				checkFiles.add(file);
			}
		} else {
			if (checkFiles.contains(file)) {
				checkFiles.remove(file);
			} else {
				if (!unCheckFiles.contains(file)) {
					unCheckFiles.add(file);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void deleteFiles() {
		ABApplication.getCompilation().removeFiles(checkFiles, unCheckFiles);
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Four menus: editing, a non-empty compilation at the root, a non-empty one in a
		// subfolder, and an empty compilation.
		if (isEditing) {
			inflater.inflate(R.menu.compilation_editing_menu, menu);
			// Item 0 of the editing menu is taken to be the select-all item, whose title flips
			// once everything is checked.
			if (!isSelectAll) {
				menu.getItem(0).setTitle(R.string.select_none);
			}
		} else if (currFolder != null && ABApplication.getCompilation() != null
				&& !ABApplication.getCompilation().isEmpty()) {
			if (currFolder == ABApplication.getCompilation().getRootFolder()) {
				inflater.inflate(R.menu.compilation_menu, menu);
			} else {
				inflater.inflate(R.menu.compilation_not_root_menu, menu);
			}
		} else {
			inflater.inflate(R.menu.compilation_empty_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow is handled like the back key, and the branches below still run, since
		// only add files returns early.
		if (item.getItemId() == android.R.id.home) {
			onEvent(new Events.OnBackPressEvent());
		}
		if (item.getItemId() == R.id.action_addfiles) {
			((MainActivity) getActivity()).gotoFilelist(currFolder);
			return true;
		}
		if (item.getItemId() == R.id.action_deleteproject) {
			DeleteProjectDialog dialog = new DeleteProjectDialog();
			dialog.show(getChildFragmentManager(), "delete project");
		}
		if (item.getItemId() == R.id.action_sortby) {
			CompilationSortDialog dialog = CompilationSortDialog
					.CreateInstance(currFolder);
			dialog.show(getChildFragmentManager(), "compilation sort");
		}
		// Acts only on the current folder's direct entries; nodes deeper down follow through
		// isChecked's parent walk.
		if (item.getItemId() == R.id.action_selectall) {
			if (isSelectAll) {
				isSelectAll = false;
				if (currFolder.files != null) {
					for (FileNode node : currFolder.files) {
						setFileCheck(node, true);
					}
				}
			} else {
				isSelectAll = true;
				if (currFolder.files != null) {
					for (FileNode node : currFolder.files) {
						setFileCheck(node, false);
					}
				}
			}
			getActivity().invalidateOptionsMenu();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}

			refreshButton();
		}
		if (item.getItemId() == R.id.action_settings) {
			((MainActivity) getActivity()).gotoSettingActivity();
		}
		if (item.getItemId() == R.id.action_home) {
			setFolder(ABApplication.getCompilation().getRootFolder());
		}
		if (item.getItemId() == R.id.action_explore) {
			Intent intent = new Intent(getActivity(), ExploreNeroProductsActivity.class);
			intent.putExtra("AppName", getString(R.string.app_name));
			
			// The ordinals of these product entries are sent in the products extra for the explore
			// screen.
			ArrayList<Integer> productsIdsArray = new ArrayList<Integer>();
			productsIdsArray.add(NeroAdvEntity.UserCase.NERO_STREAM_STICK.ordinal());
			productsIdsArray.add(NeroAdvEntity.UserCase.WiFiTransfer_Consolidate_From_Mobile_Device.ordinal());
			productsIdsArray.add(NeroAdvEntity.UserCase.WiFiTransfer_Transfer_To_PC.ordinal());
			productsIdsArray.add(NeroAdvEntity.UserCase.NSP_PlayToTV.ordinal());
			productsIdsArray.add(NeroAdvEntity.UserCase.NSP_PlayToTVFromPC.ordinal());
			productsIdsArray.add(NeroAdvEntity.UserCase.BIU_Backup_To_PC.ordinal());
			productsIdsArray.add(NeroAdvEntity.UserCase.DriveSpan_Consolidate_All_Your_Devices.ordinal());
			productsIdsArray.add(NeroAdvEntity.UserCase.Receiver_Play_to_mobile.ordinal());
			intent.putIntegerArrayListExtra("products", productsIdsArray);
			this.startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Caches a group row's views; the check box tag holds the node the row currently shows.
	 */
	class GroupViewHolder {
		protected ImageView icon, arrow;
		protected TextView text, size, number;
		protected LinearLayout itemlayout;
		protected CheckBox checkbox;
	}

	class ChildViewHolder {
		protected Button removeButton, renameButton, moveButton;
	}

	/**
	 * Each group is one node of the folder's list, and its single child row holds the remove,
	 * rename and move buttons for that node.
	 */
	public class InteractiveExpandableAdapter extends BaseExpandableListAdapter {
		private final Activity context;
		private final ArrayList<Compilation.FileNode> list;
		private boolean isSetChecked = false;

		public InteractiveExpandableAdapter(Activity context,
				ArrayList<Compilation.FileNode> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The child row has no node of its own, so it returns the group's node.
			return list.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return list.get(groupPosition);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new row wires its listeners once; recycled rows only get a new node in the check
			// box tag, and the listeners read the node from that tag rather than from a captured
			// position.
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.compilation_item, null);

				final GroupViewHolder viewHolder = new GroupViewHolder();

				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.label);
				viewHolder.size = (TextView) convertView
						.findViewById(R.id.size);
				viewHolder.number = (TextView) convertView
						.findViewById(R.id.number);
				viewHolder.arrow = (ImageView) convertView
						.findViewById(R.id.arrow);
				if (!isExpanded)
					viewHolder.arrow
							.setImageResource(R.drawable.list_triangel_normal);
				else
					viewHolder.arrow
							.setImageResource(R.drawable.list_triangel_selected);
				viewHolder.itemlayout = (LinearLayout) convertView
						.findViewById(R.id.itemLayout);
				viewHolder.itemlayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Compilation.FileNode file = (Compilation.FileNode) (viewHolder.checkbox
								.getTag());
						// A row clicked before a node was tagged does nothing.
						if (file == null) {
							return;
						}
						if (file instanceof Compilation.FolderNode) {
							setFolder((Compilation.FolderNode) file);
						} else {
							openFile(file);
						}
					}
				});
				viewHolder.checkbox = (CheckBox) convertView
						.findViewById(R.id.check);
				viewHolder.checkbox
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// While getGroupView sets the box itself this flag is true, so
								// redrawing a row never writes into the check lists.
								if (!isSetChecked) {
									Compilation.FileNode element = (Compilation.FileNode) viewHolder.checkbox
											.getTag();
									setFileCheck(element, isChecked);
									refreshButton();
								}
							}
						});
				convertView.setTag(viewHolder);
				viewHolder.checkbox.setTag(list.get(groupPosition));
			} else {
				((GroupViewHolder) convertView.getTag()).checkbox
						.setTag(list.get(groupPosition));
			}
			GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
			FileNode node = list.get(groupPosition);
			FileUtil.setIconAsync(node, holder.icon);
			holder.text.setText(list.get(groupPosition).displayName);
			FileUtil.setTextViewSize(holder.size, node);
			FileUtil.setTextViewNumber(holder.number, node);
			// Recycled rows may have shown another group, so the arrow is set again from
			// isExpanded each time.
			holder.arrow.setImageResource(isExpanded ? R.drawable.list_triangel_selected : R.drawable.list_triangel_normal);
			if (isEditing) {
				holder.arrow.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				isSetChecked = true;
				// isChecked also walks the parent chain, so a file inside a checked folder shows
				// as checked.
				if (isChecked(node)) {
					holder.checkbox.setChecked(true);
				} else {
					holder.checkbox.setChecked(false);
				}
				isSetChecked = false;
			} else {
				holder.arrow.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Child rows are inflated fresh each time, so each set of listeners captures the
			// current groupPosition.
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(
					R.layout.compilation_item_expand, null);
			final ChildViewHolder holder = new ChildViewHolder();
			holder.removeButton = (Button) convertView
					.findViewById(R.id.removebutton);
			holder.renameButton = (Button) convertView
					.findViewById(R.id.renamebutton);
			holder.moveButton = (Button) convertView
					.findViewById(R.id.movebutton);
			holder.removeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A stale groupPosition after the list changed makes list.get throw; the
					// exception is printed and no dialog opens.
					try {
						int id = list.get(groupPosition).id;
						RemoveDialog dialog = RemoveDialog.CreateInstance(id,
								groupPosition);
						dialog.show(getChildFragmentManager(), "remove folder");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			holder.renameButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int id = list.get(groupPosition).id;
						RenameDialog dialog = RenameDialog.CreateInstance(
								currFolder, id, groupPosition);
						dialog.show(getChildFragmentManager(), "folder rename");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			holder.moveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored before the dialog shows, because the lifecycle callback in onCreate
					// only learns that a MoveDialog closed, not which row it came from.
					moveGroupPosition = groupPosition;
					MoveDialog dialog = MoveDialog.CreateInstance(list
							.get(groupPosition));
					dialog.show(getChildFragmentManager(), "move file");
				}
			});

			convertView.setTag(holder);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every group, file or folder, has exactly one child row.
			return 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public int getGroupCount() {
			return list.size();
		}
	}

	/**
	 * Walks from the node up through its parents; the nearest one found in unCheckFiles gives
	 * false and in checkFiles gives true. If folder A is checked and file B inside it unchecked, B
	 * is false while its sibling C is true through A.
	 */
	private boolean isChecked(Compilation.FileNode file) {
		// With nothing checked, no node can be checked, so the walk is skipped.
		if (checkFiles.isEmpty())
			return false;
		while (file != null) {
			if (unCheckFiles.contains(file))
				return false;
			if (checkFiles.contains(file))
				return true;
			file = ABApplication.getCompilation().getParentNode(file);
		}
		return false;
	}

	public void openFile(Compilation.FileNode file) {
		try {
			File f = new File(file.absolutePath);
			Intent intent = new Intent();
			Uri uri = Uri.fromFile(f);
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri
					.toString());
			// Only jpg and png open in the in-app preview, with request code 0 so onActivityResult
			// can apply its select result.
			if (extension.equalsIgnoreCase("jpg")
					|| extension.equalsIgnoreCase("png")) {
				intent.setClass(getActivity(), ImagePreviewActivity.class);
				intent.putExtra("file id", file.id);
				intent.putExtra("select", isChecked(file));
				intent.putExtra("on editing", isEditing);
				intent.putExtra("adding file", false);
				startActivityForResult(intent, 0);
			} else {
				String type = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				if (type == null) {
					type = "*/*";
				} else if ("text/texmacs".equals(type)) {
					type = "video/*";
				}
				intent.setDataAndType(uri, type);
				startActivity(Intent.createChooser(intent,
						getString(R.string.open_using)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			// The preview returns the file id and its selection; the id is looked up again in case
			// the node has gone meanwhile.
			if (resultCode == Activity.RESULT_OK) {
				int fileId = data.getExtras().getInt("file id");
				FileNode file = ABApplication.getCompilation().getFileNode(
						fileId);
				if (file != null) {
					// Selection from the preview is applied only in edit mode; otherwise the list
					// is just redrawn.
					if (isEditing) {
						setFileCheck(file, data.getExtras().getBoolean(
								"select result"));
						refreshButton();
					}
					updateFileListUI();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateFileListUI() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	private void setFullometer(int number, long size) {
		// Bytes become MB, so 734003200 bytes is 700.0 MB; the progress bar takes it truncated to
		// an int against the disc format's maximum.
		double mbSize = ((double) size) / 1024 / 1024;
		DiscFormatType discType = DiscFormatType
				.valueOf(Setting.getDiscFormatId());
		String discTypeStr = ((MainActivity) getActivity())
				.getDiscTypeString(discType);
		int maxSize = DiscFormatType.maxSizeOf(discType);
		String tip = Util.getFullometerString(discTypeStr, number, mbSize);
		m_fullometer_progress.setMax(maxSize);
		m_fullometer_progress.setProgress((int) mbSize);
		m_fullometer_text.setText(tip);
		// Over the maximum, the bar and text switch to warning colours; at or below, the normal
		// ones are restored, since the same views are reused.
		if (mbSize > maxSize) {
			m_fullometer_progress.setProgressDrawable(getResources()
					.getDrawable(R.drawable.disc_contain_warn_processbar));
			m_fullometer_text.setTextColor(getResources().getColor(
					R.color.themecolor));
		} else {
			m_fullometer_progress.setProgressDrawable(getResources()
					.getDrawable(R.drawable.disc_contain_processbar));
			m_fullometer_text.setTextColor(getResources().getColor(
					R.color.info_text_color));
		}
	}

	/**
	 * The gauge always reflects the root folder's totals, whichever folder is shown; exceptions
	 * are printed and dropped.
	 */
	private void refreshFullometer() {
		try
		{
			FolderNode root = ABApplication.getCompilation().getRootFolder();
			setFullometer(root.number, root.fileSize);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does not remove anything itself: the dialog has already changed the compilation, so this
	 * collapses the acted-on row and redraws the list, gauge, menu and burn button.
	 */
	private void removeFolder(final int groupPosition) {
		m_listview.collapseGroup(groupPosition);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshFullometer();
		getActivity().invalidateOptionsMenu();
		refreshButton();
	}

	/**
	 * Returns the listed folder, which is null only if setFolder was given null.
	 */
	public FolderNode getCurrentFolder() {
		return currFolder;
	}
}
