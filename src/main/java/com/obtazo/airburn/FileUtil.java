/*
 * Holds static helpers shared by file list rows: icon, size and count display for compilation
 * nodes, the isCanAdded filter, size formatting and a plain recursive folder size. The static
 * imageLoader must be assigned before any picture icon is requested, and ImageLoader decodes
 * thumbnails about 96 pixels wide.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class FileUtil {
	public static ImageLoader imageLoader;
	
	/**
	 * Uses the same extension rule as FileEntry.setIconAsync, but decides "folder" by node type
	 * rather than by checking the disk.
	 */
	public static void setIconAsync(Compilation.FileNode file, ImageView im) {
		if (file instanceof Compilation.FolderNode) {
			im.setImageResource(R.drawable.files_folder);
		} else {
			int idx = file.displayName.lastIndexOf(".") + 1;
			String ext;
			if((idx>-1) && (idx<=file.displayName.length())){
				ext = file.displayName.substring(idx);
			} else {
				ext = "";
			}
			
			if (FileEntry.isPictureFile(ext)) {
				FileUtil.imageLoader.loadImage(file.absolutePath, im);
			} else {
				FileEntry.setBasicIcon(ext, im);
			}
		}
	}

	public static void setTextViewSize(TextView sizeTextView, Compilation.FileNode file) {
		if (file == null) {
			sizeTextView.setText("--");
		} else {
			sizeTextView.setText(FileUtil.getFileSizeString(file.fileSize));
		}
	}
	
	public static void setTextViewNumber(TextView numberTextView, Compilation.FileNode file) {
		numberTextView.setVisibility(View.VISIBLE);
		if (file instanceof Compilation.FolderNode) {
			numberTextView.setText(
					((Compilation.FolderNode)file).number + 
					numberTextView.getContext().getString(R.string.files)
					);
		} else {
			numberTextView.setVisibility(View.GONE);
			numberTextView.setText("");
		}
	}
	
	/**
	 * File先通过下面的测试，再进行进一步的处理
	 * @param file 被测试的文件
	 * @return 判断结果，true为可用
	 */
	public static boolean isCanAdded(File file) {
		// Rejects paths that are missing, both unreadable and unwritable, hidden or relative, as
		// well as the /sys, /proc and /dev trees and any path containing lost+found or LOST.DIR.
		if (!file.exists() || (!file.canRead() && !file.canWrite()) || file.isHidden() || !file.isAbsolute()) {
			return false;
		}
		String p = file.getAbsolutePath();
		if (p.equals("/sys") || p.equals("/proc") || p.equals("/dev") 
				|| p.startsWith("/sys/") || p.startsWith("/proc/") 
				|| p.startsWith("/dev/") || p.contains("lost+found") || p.contains("LOST.DIR")) {
			return false;
		}
		return true;
	}
	
	public static String getFileSizeString(long size) {

		// Sizes under 1024 bytes print as whole bytes. For example, 1536 gives exp 1, so "K" and
		// "1.5 KB"; zero and negative sizes print "0 KB".
		if (size > 0) {
			if (size < 1024)
				return String.format("%d B", size);
			double bytes = (double)size;
			int exp = (int) (Math.log(bytes) / Math.log(1024));
			String pre = "" + ("KMGTPE").charAt(exp - 1);
			return String.format("%.1f %sB", (bytes / Math.pow(1024, exp)), pre);
		} else {
			return "0 KB";
		}
	}
	
	/**
	 * Unlike the worker task, this walk has no depth limit, no cancellation and no cache, and it
	 * does not filter the starting file itself.
	 */
	public static long getFolderSize(File file) {
		if (!file.exists()) {
			return 0;
		} else if (file.isFile()) {
			return file.length();
		} else {
			File[] fileList = file.listFiles();
			if (fileList == null) {
				return 0;
			}
			
			long total = 0;
			for (int i = 0; i < fileList.length; i++) {
				if (isCanAdded(fileList[i])) {
					if (fileList[i].isDirectory()) {
						total += getFolderSize(fileList[i]);
					} else {
						total += fileList[i].length();
					}
				}
			}
			return total;
		}
	}
	
	public static class ImageLoader extends ImageWorker {
		
		/**
		 * 縮略圖的寬度是96
		 * @param context
		 */
		protected ImageLoader(Context context) {
			super(context);
		}

		@Override
		protected Bitmap processBitmap(Object path) {
			 final BitmapFactory.Options options = new BitmapFactory.Options();
			// 先只讀取圖片的尺寸
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile((String)path, options);
			int realWidth = 96;
		    // Height keeps the aspect ratio for a 96-pixel width; a 1920×1080 image gives 54, and
		    // inSampleSize becomes 1920 / 96 = 20.
		    int realHeight = options.outWidth == 0 ? 96 : (96 * options.outHeight / options.outWidth);
		    options.inSampleSize = options.outWidth / realWidth;
		    options.outWidth = realWidth;
		    options.outHeight = realHeight;
		    options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inPurgeable = true;
			options.inInputShareable = true;
			return BitmapFactory.decodeFile((String)path, options);
		}

		@Override
		protected String getCacheKey(Object path) {
			return (String)path;
		}
	}
	
}
