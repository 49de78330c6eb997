package com.eldeto.core.frame.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import com.eldeto.core.frame.app.FileUtility;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One backup folder: its path and, when it lies on removable storage, the granted tree it is
 * written through.
 */
public class SAFInfo {

	private final String mPath;
	private final Uri mTree;

	public SAFInfo(String path, Uri tree) {
		mPath = path;
		mTree = tree;
	}

	public static boolean isLOLLIPOP() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * 1 removable, 0 not, -1 unknown: before Lollipop, or for a path on no storage volume.
	 */
	public static int isExternalStorageRemovable(File file) {
		if (!isLOLLIPOP() || file == null) return -1;
		try {
			return Environment.isExternalStorageRemovable(file) ? 1 : 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The backup folder; a missing folder outside a tree is made first. Null when it can't be had.
	 */
	public DocumentFile getDocumentFileFromTree(Context context) {
		if (mTree != null) {
			DocumentFile tree = DocumentFile.fromTreeUri(context, mTree);
			return (tree != null && tree.isDirectory()) ? tree : null;
		}
		if (mPath == null) return null;
		File dir = new File(mPath);
		if (!FileUtility.initFilePath(dir) || !dir.isDirectory()) return null;
		return DocumentFile.fromFile(dir);
	}

	/**
	 * Copies in into dir/name. A file already there is replaced only with overwrite; a folder under
	 * that name is never replaced. ext gives the type a tree provider is told.
	 */
	public boolean createFile(Context context, InputStream in, DocumentFile dir, String name, String ext, boolean overwrite) {
		DocumentFile old = dir.findFile(name);
		if (old != null && (!overwrite || old.isDirectory() || !old.delete())) return false;
		boolean raw = "file".equals(dir.getUri().getScheme());
		File file = null;
		DocumentFile target;
		if (raw) {
			file = new File(dir.getUri().getPath(), name);
			target = DocumentFile.fromFile(file);
		} else {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			target = dir.createFile(mime != null ? mime : "application/octet-stream", name);
			if (target == null) return false;
		}
		OutputStream out = null;
		try {
			out = raw ? new FileOutputStream(file) : context.getContentResolver().openOutputStream(target.getUri());
			IOUtils.copy(in, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written copy is not left behind.
			target.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
