/*
 * Wraps one file or folder for a list row: it picks an icon by extension, shows a size and file
 * count, and sets a three-state checkbox. Folder totals are worked out by FileSizeWorkerTask and
 * checkbox states by CheckStateWorkerTask, both off the UI thread. Results go into the static
 * sizeCache and checkStateCache, keyed by absolute path and shared by every entry, so later rows
 * can skip the work. Each target view is tagged with, or tagged with an entry for, this path, and
 * a task shows its result only if the view still points here. cancelWorker stops whichever tasks
 * are still running.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileEntry {
	
	// 緩存文件的size
	public static ConcurrentHashMap<String, FileData> sizeCache;
	// 緩存文件的選擇狀態
	public static ConcurrentHashMap<String, CheckStateData> checkStateCache;
	
	// 已取得過的文件將Uri進行緩存
	private Uri uri;
	/**
	 * Held only so getUri can resolve the Uri.
	 */
	private Context context;
	private File path;
	// 計算過的文件將size進行緩存
	private FileData data;
	// 計算文件大小的file task
	public FileSizeWorkerTask sizeTask;
	// 檢測checkbox state的task
	public CheckStateWorkerTask checkStateTask;
	
	static {
		// Both maps are filled from worker threads and read on the UI thread, which the concurrent
		// map type allows without extra locking.
		sizeCache = new ConcurrentHashMap<String, FileEntry.FileData>();
		checkStateCache = new ConcurrentHashMap<String, FileEntry.CheckStateData>();
	}
	
	public FileEntry(Context context, File path) {
		this.context = context;
		this.path = path;
	}

	/**
	 * The Uri is resolved on the first call and reused on every later call.
	 */
	public Uri getUri() {
		if (uri == null) {
			uri = Util.getImageUri(context, path.getAbsolutePath());
		}
		return uri;
	}
	
	/**
	 * Parses the last path segment of the Uri as a number, so a segment that is not all digits
	 * throws NumberFormatException.
	 */
	public int getId() {
		return Integer.parseInt(getUri().getLastPathSegment());
	}
	
	public String getName() {
		return path.getName();
	}
	
	/**
	 * Returns 0 until setSizeNumberAsync or a finished size task has filled data.
	 */
	public long getSize() {
		if (data == null) {
			return 0;
		} else {
			return data.size;
		}
	}
	
	public File getFile() {
		return path;
	}
	
	/**
	 * 根據文件類型設置對應的圖標，圖片文件以異步方式加載
	 * @param view 圖標所在的view
	 */
	public void setIconAsync(ImageView view) {
		if (path.isDirectory()) {
			view.setImageResource(R.drawable.files_folder);
		} else {
			// When the name has no dot, lastIndexOf gives -1, so idx is 0 and the whole name is
			// used as the extension; "photo.JPG" gives idx 6 and extension "JPG", while "README"
			// matches no type and gets the generic icon.
			int idx = getName().lastIndexOf(".") + 1;
			String ext;
			if((idx>-1) && (idx<=getName().length())){
				ext = getName().substring(idx);
			} else {
				ext = "";
			}
			
			// Pictures get a thumbnail through the shared FileUtil.imageLoader, and other files
			// get a fixed icon.
			if (isPictureFile(ext)) {
				FileUtil.imageLoader.loadImage(path.getAbsolutePath(), view);
			} else {
				setBasicIcon(ext, view);
			}
		}
	}
	
	/**
	 * 這裏設置的圖片是顯示的小圖片files_**
	 * @param ext 傳來的文件後綴
	 * @param view 圖標所在的view
	 */
	public static void setBasicIcon(String ext, ImageView view) {
		// Checks run in this order, the first match wins, and all comparisons ignore case; an
		// extension matching none of them gets files_file.
		if(ext.equalsIgnoreCase("pdf")) {
			view.setImageResource(R.drawable.files_pdf);
		} else if(ext.equalsIgnoreCase("doc")||ext.equalsIgnoreCase("docx")) {
			view.setImageResource(R.drawable.files_doc);
		} else if(isVideoFile(ext)) {
			view.setImageResource(R.drawable.files_video);
		} else if(isAudioFile(ext)) {
			view.setImageResource(R.drawable.files_music);
		} else if(ext.equalsIgnoreCase("ppt")||ext.equalsIgnoreCase("pptx")) {
			view.setImageResource(R.drawable.files_ppt);
		} else if(ext.equalsIgnoreCase("rar")) {
			view.setImageResource(R.drawable.files_rar);
		} else if(ext.equalsIgnoreCase("txt")) {
			view.setImageResource(R.drawable.files_txt);
		} else if(ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
			view.setImageResource(R.drawable.files_xlsx);
		} else if(ext.equalsIgnoreCase("zip")) {
			view.setImageResource(R.drawable.files_rar);
		} else {
			view.setImageResource(R.drawable.files_file);
		}
	}
	
	/**
	 * 刪除此文件在checkStateCache中的選中狀態信息,下次建立時重新讀取狀態
	 */
	public void removeCheckState(ThreeStateCheckBox checkboxInAlbum) {
		// Once the path is removed, the next setCheckStateAsync call for this path starts a new
		// CheckStateWorkerTask instead of using the cached state.
		String path = getFile().getAbsolutePath();
		if (checkStateCache.containsKey(path)) {
			checkStateCache.remove(path);
		}
	}
	
	/**
	 * Drops every cached state, so each entry recomputes its checkbox on the next
	 * setCheckStateAsync.
	 */
	public static void clearCheckStateCache() {
		checkStateCache.clear();
	}
	
	/**
	 * 以異步的方式將文件夾的規模計算出來,並設置顯示到sizeTextView中
	 * 文件夾的規模通過計算決定,而文件只是直接顯示文件的大小
	 * 傳入addFiles時,只計算其中包含的子文件
	 * @param sizeTextView 顯示大小信息的view
	 * @param numberTextView 顯示文件個數信息的view
	 * @param addFiles 計算時只計入的文件列表,爲null時計算全部並使用sizeCache
	 */
	public void setSizeNumberAsync(TextView sizeTextView, TextView numberTextView, ArrayList<String> addFiles) {
		// Tags are set before any early return so that a task finishing later can compare them
		// with its own path.
		sizeTextView.setTag(path.getAbsolutePath());
		numberTextView.setTag(path.getAbsolutePath());
		
		// Shortcuts are tried in order: data already held by this entry, then the length of a
		// plain file read at once, then a folder total from sizeCache. The cache is used only when
		// addFiles is null, because a filtered total differs from the full one.
		if (data != null) {
			setTextViewSize(sizeTextView, data.size);
			setTextViewNumber(numberTextView, data.number);
			return;
		} else if (getFile().isFile()) {
			data = new FileData();
			data.size = getFile().length();
			setTextViewSize(sizeTextView, data.size);
			// A plain file has no count, so the number view is hidden.
			setTextViewNumber(numberTextView, null);
			return;
		} else {
			// 不以選擇文件爲基準的情況下,使用sizeCache
			// 已緩存這個文件夾的大小時,就不需要再讀取裏面的文件了
			if (addFiles == null) {
				FileData d = sizeCache.get(path.getAbsolutePath());
				if (d != null) {
					data = d;
					setTextViewSize(sizeTextView, data.size);
					setTextViewNumber(numberTextView, data.number);
					return;
				}
			}
		}
		
		// The list is copied so the worker thread reads its own list, and later changes to the
		// caller's list do not affect the scan.
		ArrayList<String> tmp = null;
		if (addFiles != null) {
			tmp = new ArrayList<String>(addFiles);
		}
		
		sizeTask = new FileSizeWorkerTask(sizeTextView, numberTextView);
		// The views show "--" until the task posts its result.
		setTextViewSize(sizeTextView, null);
		setTextViewNumber(numberTextView, null);
		sizeTask.executeOnExecutor(Util.DUAL_THREAD_EXECUTOR, tmp);
	}
	
	/**
	 * A cached state is applied at once. Otherwise the task runs on a new single-thread executor.
	 * Calling shutdown after submitting still lets the queued task run, and the thread ends once
	 * it finishes.
	 */
	public void setCheckStateAsync(ThreeStateCheckBox checkBox,
			ArrayList<String> addfiles) {
		
		CheckStateData csd = checkStateCache.get(path.getAbsolutePath());
		if (csd != null) {
			setCheckState(checkBox, csd);
		} else {
			checkStateTask = new CheckStateWorkerTask(checkBox, addfiles);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			checkStateTask.executeOnExecutor(executor);
			executor.shutdown();
		}
	}
	
	/**
	 * Maps SelectState to setInitState arguments, for a cached state and for
	 * CheckStateWorkerTask.onPostExecute alike.
	 */
	private void setCheckState(ThreeStateCheckBox checkBox, CheckStateData csd) {
		checkBox.setEnabled(csd.isEnabled);
		switch (csd.checkState) {
		case UNSELECTED:
			checkBox.setInitState(ThreeStateCheckBox.NOT_CHECKED, ThreeStateCheckBox.CHECKED);
			break;
		case ALLSELECTED:
			checkBox.setInitState(ThreeStateCheckBox.CHECKED, ThreeStateCheckBox.NOT_CHECKED);
			break;
		case HALFSELECT:
			checkBox.setInitState(ThreeStateCheckBox.HALF_CHECKED, ThreeStateCheckBox.CHECKED);
			break;
		}
	}
	
	/**
	 * A null sum shows the "--" placeholder used while a computation is pending.
	 */
	private void setTextViewSize(TextView sizeTextView, Long sizeSum) {
		if (sizeSum == null) {
			sizeTextView.setText("--");
		} else {
			sizeTextView.setText(FileUtil.getFileSizeString(sizeSum));
		}
	}
	
	private void setTextViewNumber(TextView numberTextView, Long number) {
		// Visibility is reset first because an earlier call for a plain file may have set this
		// view to GONE.
		numberTextView.setVisibility(View.VISIBLE);
		if (getFile().isFile()) {
			numberTextView.setText("");
			numberTextView.setVisibility(View.GONE);
		} else {
			if (number == null) {
				numberTextView.setText("--");
			} else {
				numberTextView.setText(number + numberTextView.getContext().getString(R.string.files));
			}
		}
	}
	
	/**
	 * cancel(true) may interrupt the thread. The scanning loops also poll isCancelled, so they
	 * stop early and no result is shown.
	 */
	public void cancelWorker() {
		if (sizeTask != null) {
			sizeTask.cancel(true);
		}
		if (checkStateTask != null) {
			checkStateTask.cancel(true);
		}
	}

	/**
	 * Hash and equality depend only on path, so two entries for the same File match in sets and
	 * maps whatever their context or cached data.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileEntry other = (FileEntry) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}
	
	/**
	 * Takes an extension without the dot and compares it ignoring case.
	 */
	public static boolean isVideoFile(String ext) {

		if (
				ext.equalsIgnoreCase("mpg")
				||ext.equalsIgnoreCase("mpeg")
				||ext.equalsIgnoreCase("mpe")
				||ext.equalsIgnoreCase("m2p")
				||ext.equalsIgnoreCase("m2v")
				||ext.equalsIgnoreCase("mod")
				||ext.equalsIgnoreCase("mp4")
				||ext.equalsIgnoreCase("divx")
				||ext.equalsIgnoreCase("m2ts")
				||ext.equalsIgnoreCase("m2t")
				||ext.equalsIgnoreCase("mts")
				||ext.equalsIgnoreCase("ts")
				||ext.equalsIgnoreCase("tod")
				||ext.equalsIgnoreCase("trp")
				||ext.equalsIgnoreCase("vob")
				||ext.equalsIgnoreCase("avi")
				||ext.equalsIgnoreCase("asf")
				||ext.equalsIgnoreCase("wmv")
				||ext.equalsIgnoreCase("flv")
				||ext.equalsIgnoreCase("mov")
				||ext.equalsIgnoreCase("mkv")
				||ext.equalsIgnoreCase("wtv")
				||ext.equalsIgnoreCase("dvr-ms")
				||ext.equalsIgnoreCase("dv")
				||ext.equalsIgnoreCase("dvsd")
				||ext.equalsIgnoreCase("3gp")
				||ext.equalsIgnoreCase("ts4")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same contract as isVideoFile, for audio extensions.
	 */
	public static boolean isAudioFile(String ext) {
		
		if (ext.equalsIgnoreCase("mp3")
				||ext.equalsIgnoreCase("m4a")
				||ext.equalsIgnoreCase("aac")
				||ext.equalsIgnoreCase("ac3")

				||ext.equalsIgnoreCase("wav")
				||ext.equalsIgnoreCase("wma")
				||ext.equalsIgnoreCase("ogg")
				||ext.equalsIgnoreCase("amr")
				||ext.equalsIgnoreCase("flac")
				||ext.equalsIgnoreCase("aif")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same contract as isVideoFile, for image extensions; a match sends the file through the
	 * thumbnail loader.
	 */
	public static boolean isPictureFile(String ext) {
		
		if (ext.equalsIgnoreCase("jpg")
				||ext.equalsIgnoreCase("png")
				||ext.equalsIgnoreCase("jpeg")
				||ext.equalsIgnoreCase("bmp")
				||ext.equalsIgnoreCase("tiff")
				||ext.equalsIgnoreCase("tif")
				||ext.equalsIgnoreCase("gif")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 計算文件夾大小的工作線程，通過傳递addfiles值的方式減少計算量
	 * sizeCache緩存的是曾經計算過的文件夾信息（包括size和number），如果在計算子文件的時候，這個子文件夾信息已經存在
	 * 就可以將這部分省略
	 */
	public class FileSizeWorkerTask
	extends AsyncTask<ArrayList<String>, Void, FileData> {
		private final WeakReference<TextView> sizeViewReference;
		private final WeakReference<TextView> numberViewReference;
		/**
		 * Nesting level of the current recursion below the scanned folder; it is reset before each
		 * scan.
		 */
		private int depth;
		
		public FileSizeWorkerTask(TextView sizeTextView, TextView numberTextView)
		{
			depth = 0;
			// 用WeakReference包裝後，不會阻止這些View被回收，顯示前再檢查其是否仍然存在
			sizeViewReference = new WeakReference<TextView>(sizeTextView);
			numberViewReference = new WeakReference<TextView>(numberTextView);
		}
		
		@Override
		protected FileData doInBackground(ArrayList<String>... params) {
			File file = getFile();
			// A null params[0] means a full scan that may read and fill sizeCache; a list
			// restricts the scan to the paths it contains.
			ArrayList<String> addfiles = params[0];
			FileData data = null;
			boolean goodExit = false;
			
			// The cache is checked again because another task may have stored this folder after
			// this task was queued.
			if (addfiles == null) {
				// 已緩存的文件夾信息直接返回
				data = sizeCache.get(file.getAbsolutePath());
				if (data != null) {
					return data;
				}
			}
			
			if (!isCancelled()) {
				data = new FileData();
				depth = 0;
				// An exception during the scan leaves goodExit false, so the result is null and
				// nothing is cached.
				try {
					goodExit = getFolderSize(file, addfiles, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Only complete, unfiltered totals are cached, so a filtered or aborted total never
			// stands in for the real folder size.
			if (addfiles == null && goodExit) {
				sizeCache.put(file.getAbsolutePath(), data);
			}
			
			if (goodExit) {
				return data;
			} else {
				return null;
			}
		}
		
		/**
		 * Adds into data and returns false only on cancellation or when nested more than 20 levels
		 * below the start; a missing path adds nothing but still counts as success.
		 */
		private boolean getFolderSize(File file, ArrayList<String> addfiles, FileData data) {
			if (isCancelled()) {
				return false;
			}
			if (depth > 20) {
				return false;
			}
			
			if (!file.exists()) {
				return true;
			} else if (file.isFile()) {
				if (FileUtil.isCanAdded(file)) {
					data.size += file.length();
					data.number ++;
				}
				return true;
			} else {
				// 當文件夾已存在於sizeCache中時,不需要再進入子目錄查看文件情況
				if (addfiles == null) {
					FileData d = sizeCache.get(file.getAbsolutePath());
					if (d != null) {
						data.size += d.size;
						data.number += d.number;
						return true;
					}
				}
				
				// A null listing, such as after an I/O error, counts as an empty folder.
				File[] fileList = file.listFiles();
				if (fileList == null) {
					return true;
				}
				
				// tmpData gathers this folder's totals on their own so they can be cached for it.
				// For example, with a 10 B file and a subfolder holding two 5 B files, the
				// subfolder caches {10, 2}, this folder caches {20, 3}, and the caller's data
				// grows by {20, 3}.
				FileData tmpData =  new FileData();
				
				for (int i = 0; i < fileList.length; i++) {
					if (isCancelled()) {
						return false;
					}
					boolean isScan = true;
					// With a list, a child is scanned only if its own path is in it, and the same
					// list is passed down, so nested entries must be listed as well.
					if (addfiles != null && !addfiles.contains(fileList[i].getAbsolutePath())) {
						isScan = false;
					}
					if (!FileUtil.isCanAdded(fileList[i])) {
						isScan = false;
					}
					
					if (isScan) {
						if (fileList[i].isDirectory()) {
							depth ++;
							boolean goodExit = getFolderSize(fileList[i], addfiles, tmpData);
							depth --;
							// A failed subtree aborts the whole scan at once, so no partial total
							// reaches the cache.
							if (!goodExit) return false;
						} else {
							tmpData.size += fileList[i].length();
							tmpData.number ++;
						}
					}
				}
				if (addfiles == null) {
					sizeCache.put(file.getAbsolutePath(), tmpData);
				}
				data.size += tmpData.size;
				data.number += tmpData.number;
				return true;
			}
		}

		/**
		 * 当doInBackground() 完成后，系统会自动调用这个方法
		 * 在這裏更新View
		 */
		@Override
		protected void onPostExecute(FileData d) {
			// Stored even when the views are gone, so a later call reuses it; a null result clears
			// data, so the next call computes again.
			data = d;
			boolean viewEffective = false;
			TextView sizeTextView = sizeViewReference.get();
			if (sizeTextView != null) {
				String p = (String)sizeTextView.getTag();
				// The tag must still equal this path; otherwise the view now belongs to another
				// entry and is left alone.
				if (d != null && p.equals(path.getAbsolutePath())) {
					viewEffective = true;
				}
				if (viewEffective) {
					setTextViewSize(sizeTextView, d.size);
				}
			}
			viewEffective = false;
			TextView numberTextView = numberViewReference.get();
			if (numberTextView != null ) {
				String p = (String)numberTextView.getTag();
				if (d != null && p.equals(path.getAbsolutePath())) {
					viewEffective = true;
				}
				if (viewEffective) {
					setTextViewNumber(numberTextView, d.number);
				}
			}
			// Clearing the field stops cancelWorker from targeting a task that has already
			// finished.
			sizeTask = null;
		}
	}

	private enum SelectState {
		UNSELECTED, ALLSELECTED, HALFSELECT
	}
	
	/**
	 * Total bytes and the number of counted files; for a plain file only size is set and number
	 * stays 0.
	 */
	private class FileData {
		public long size;
		public long number;
		public FileData() {
			size = 0;
			number = 0;
		}
	}
	
	private class CheckStateData {
		public boolean isEnabled;
		public SelectState checkState;
		
		/**
		 * The defaults, disabled and unselected, are used until doInBackground decides the state.
		 */
		public CheckStateData() {
			isEnabled = false;
			checkState = SelectState.UNSELECTED;
		}
	}
	
	public class CheckStateWorkerTask
	extends AsyncTask<String, Void, CheckStateData> {
		private final WeakReference<ThreeStateCheckBox> checkBoxReference;
		private final WeakReference<ArrayList<String>> addfilesReference;
		
		public CheckStateWorkerTask(ThreeStateCheckBox cb, ArrayList<String> paths) {
			checkBoxReference = new WeakReference<ThreeStateCheckBox>(cb);
			addfilesReference = new WeakReference<ArrayList<String>>(paths);
		}
		
		@Override
		protected CheckStateData doInBackground(String... p) {
			ArrayList<String> addfiles = addfilesReference.get();
			// Paths already in the compilation; an entry matching these is shown as checked and
			// cannot be toggled.
			ArrayList<String> selectedFiles = ABApplication.getCompilation().getFilePaths();
			String path = getFile().getAbsolutePath();
			File f = new File(path);
			ArrayList<String> allSubFiles = new ArrayList<String>();
			// The full recursive list is built before the first cancellation check.
			getSubFileList(f, allSubFiles);
			
			if (isCancelled()) {
				return null;
			}
			
			CheckStateData csd = new CheckStateData();
			
			if (f.isFile()) {
				// 已被選中的文件，是不能鉤選的
				if (selectedFiles.contains(path)) {
					csd.isEnabled = false;
					csd.checkState =SelectState.ALLSELECTED;
				} else {
					if (addfiles.contains(path)) {
						csd.isEnabled = true;
						csd.checkState = SelectState.ALLSELECTED;
					} else {
						csd.isEnabled = true;	
						csd.checkState = SelectState.UNSELECTED;
					}
				}
			} else {
				// An empty folder is judged by its own path, the same way as a file.
				if (allSubFiles.size() == 0) {
					if (selectedFiles.contains(path)) {
						csd.isEnabled = false;
						csd.checkState = SelectState.ALLSELECTED;
					} else {
						if (addfiles.contains(path)) {
							csd.isEnabled = true;
							csd.checkState = SelectState.ALLSELECTED;
						} else {
							csd.isEnabled = true;
							csd.checkState = SelectState.UNSELECTED;
						}
					}
				} else {
					// selected counts entries already in the compilation and prepare counts
					// entries only in addfiles. For 4 entries, 4 selected gives a disabled
					// ALLSELECTED, 2 selected and 2 prepared give an enabled ALLSELECTED, 1 and 2
					// give HALFSELECT, and 0 gives UNSELECTED.
					int sumNumber = allSubFiles.size();
					int selected = 0;
					int prepare = 0;
					
					for (String subPath: allSubFiles) {
						if (isCancelled()) {
							return null;
						}
						
						if (selectedFiles.contains(subPath)) {
							selected ++;
						} else if (addfiles.contains(subPath)) {
							prepare ++;
						}
					}
					int aselect = prepare + selected;
					if (selected==sumNumber) {
						csd.isEnabled = false;
						csd.checkState = SelectState.ALLSELECTED;
					} else if (aselect==sumNumber) {
						csd.isEnabled = true;
						csd.checkState = SelectState.ALLSELECTED;
					} else if (aselect==0) {
						csd.isEnabled = true;
						csd.checkState = SelectState.UNSELECTED;
					} else if (aselect<sumNumber) {
						csd.isEnabled = true;
						csd.checkState = SelectState.HALFSELECT;
					}
				}
			}
			
			// Cancellation is read once so that the cache write and the returned value agree.
			boolean cancelled = isCancelled();
			if (!cancelled) {
				checkStateCache.put(path, csd);
			}
			
			if (cancelled) {
				return null;
			} else {
				return csd;
			}
		}
		
		/**
		 * Depth-first walk that adds every folder and file passing isCanAdded; on cancellation it
		 * stops with a partial list, which doInBackground then discards.
		 */
		private void getSubFileList(File file, ArrayList<String> subFiles) {
			File[] fileList = file.listFiles();
			if (fileList == null) {
				return;
			}
			
			for (int i = 0; i < fileList.length; i++) {
				if (isCancelled()) {
					return;
				}
				
				if (FileUtil.isCanAdded(fileList[i])) {
					if (fileList[i].isDirectory()) {
						subFiles.add(fileList[i].getAbsolutePath());
						getSubFileList(fileList[i], subFiles);
					} else {
						subFiles.add(fileList[i].getAbsolutePath());
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(CheckStateData csd) {
			ThreeStateCheckBox scb = checkBoxReference.get();
			if (scb != null && csd != null) {
				FileEntry fe = (FileEntry)scb.getTag();
				// The enabled and check state are applied only while the checkbox is still tagged
				// with an entry for this path.
				if (fe != null && fe.getFile().getAbsolutePath().equals(getFile().getAbsolutePath())) {
					setCheckState(scb, csd);
				}
			}
			// The field is cleared whether or not the checkbox was updated.
			checkStateTask = null;
		}
	}
}
