package asia.eldeto.appmanager.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.eldeto.core.frame.app.FileUtility;
import com.eldeto.core.frame.storage.FileUtil;
import com.eldeto.core.frame.storage.SAFInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the backup folder in the default SharedPreferences: a folder's path, and for a folder
 * picked through the system's tree picker also the tree Uri whose permission is held.
 */
public class SAFManager {

	private static final String TREE_URI_KEY = "SAF_TREE_URI_KEY_";
	private static final String TREE_PATH_KEY = "SAF_TREE_PATH_KEY_";
	private static final String SEARCHING = "com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_";
	private static final int PERMISSION_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

	private static SAFManager instance = null;
	private volatile DirSearch mSearch = null;

	public static synchronized SAFManager getInstance() {
		if (instance == null) {
			instance = new SAFManager();
		}
		return instance;
	}

	private SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The stored folder, else the default one. A stored tree is resolved again from its document
	 * id; when that fails, the path found for it when it was granted counts while that folder
	 * exists, and null is returned otherwise.
	 */
	public String getSetTreePath(Context context) {
		SharedPreferences sp = getPreferences(context);
		String tree = sp.getString(TREE_URI_KEY + 0, null);
		String path = sp.getString(TREE_PATH_KEY + 0, null);
		if (tree != null) {
			String real = findTreePath(context, Uri.parse(tree));
			if (real != null) return real;
			return (path != null && new File(path).isDirectory()) ? path : null;
		}
		return path != null ? path : GlobalState.getDefaultBackUpOutPath();
	}

	/**
	 * The tree to write through: only a stored tree whose folder is on removable storage; any other
	 * folder is written as a File.
	 */
	private Uri getRemovalTree(Context context, String path) {
		String tree = getPreferences(context).getString(TREE_URI_KEY + 0, null);
		if (tree != null && path != null && SAFInfo.isExternalStorageRemovable(new File(path)) == 1) {
			return Uri.parse(tree);
		}
		return null;
	}

	public boolean isEnableSAFInfo(Context context) {
		String path = getSetTreePath(context);
		if (path == null) return false;
		Uri tree = getRemovalTree(context, path);
		if (tree != null) {
			for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
				if (permission.getUri().equals(tree) && permission.isWritePermission()) return true;
			}
			return false;
		}
		File dir = new File(path);
		return FileUtility.initFilePath(dir) && dir.isDirectory();
	}

	public SAFInfo createSAFInfo(Context context) {
		String path = getSetTreePath(context);
		return new SAFInfo(path, getRemovalTree(context, path));
	}

	/**
	 * Stores a folder on non-removable storage; a tree stored before is forgotten.
	 */
	public void grantNoRemovalSAFAccess(Context context, File folder, int index) {
		resetAccessPermission(context, index);
		getPreferences(context).edit().putString(TREE_PATH_KEY + index, folder.getAbsolutePath()).apply();
	}

	public void requestSAFAccessPermission(Activity activity, int requestCode) {
		try {
			activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity.getApplicationContext(), R.string.notice_intent_notfound, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 0: the tree can't be used; 1: stored now; 2: its volume is being searched for, and the search
	 * ends with one of the INTENT_GRANT_ALL_SEARCHING_ local broadcasts.
	 */
	public int grantSAFAccessPermission(Activity activity, Uri tree, int index, boolean search) {
		String[] volume = getTreeVolume(tree);
		if (volume == null) return 0;
		String path = findVolumePath(activity, volume);
		if (path != null) {
			return storeTree(activity, tree, path, index) ? 1 : 0;
		}
		if (!search) return 0;
		onCancelAllDirSearchLoading(false);
		mSearch = new DirSearch(activity.getApplicationContext(), tree, volume, index);
		mSearch.start();
		return 2;
	}

	/**
	 * Ends a running volume search; with notify the search reports its end by the CANCEL broadcast,
	 * without it the search ends silently.
	 */
	public void onCancelAllDirSearchLoading(boolean notify) {
		DirSearch search = mSearch;
		if (search != null) {
			search.notifyCancel = notify;
			search.cancelled = true;
			mSearch = null;
		}
	}

	public boolean resetAccessPermission(Context context, int index) {
		SharedPreferences sp = getPreferences(context);
		String tree = sp.getString(TREE_URI_KEY + index, null);
		if (tree == null && sp.getString(TREE_PATH_KEY + index, null) == null) return false;
		if (tree != null) {
			try {
				context.getContentResolver().releasePersistableUriPermission(Uri.parse(tree), PERMISSION_FLAGS);
			} catch (SecurityException e) {
				// Not held any more: nothing to release.
			}
		}
		sp.edit().remove(TREE_URI_KEY + index).remove(TREE_PATH_KEY + index).apply();
		return true;
	}

	private boolean storeTree(Context context, Uri tree, String path, int index) {
		try {
			context.getContentResolver().takePersistableUriPermission(tree, PERMISSION_FLAGS);
		} catch (SecurityException e) {
			return false;
		}
		String old = getPreferences(context).getString(TREE_URI_KEY + index, null);
		if (old != null && !old.equals(tree.toString())) resetAccessPermission(context, index);
		getPreferences(context).edit().putString(TREE_URI_KEY + index, tree.toString())
				.putString(TREE_PATH_KEY + index, path).apply();
		return true;
	}

	/**
	 * A tree of the external storage provider, such as ".../tree/primary%3ABackups", gives its
	 * volume ("primary") and the folder under it ("Backups"); any other tree gives null.
	 */
	private static String[] getTreeVolume(Uri tree) {
		if (tree == null || !"com.android.externalstorage.documents".equals(tree.getAuthority())) return null;
		try {
			String id = DocumentsContract.getTreeDocumentId(tree);
			int split = id.indexOf(':');
			if (split > 0) return new String[] { id.substring(0, split), id.substring(split + 1) };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String joinPath(File root, String folder) {
		return folder.length() == 0 ? root.getAbsolutePath() : new File(root, folder).getAbsolutePath();
	}

	/**
	 * The primary volume is the external storage directory; another volume is the removable root
	 * whose folder name is the volume's id.
	 */
	private static String findVolumePath(Context context, String[] volume) {
		if ("primary".equalsIgnoreCase(volume[0])) {
			return joinPath(Environment.getExternalStorageDirectory(), volume[1]);
		}
		ArrayList<String> roots = FileUtil.getExtSdCardPaths(context);
		if (roots != null) {
			for (String root : roots) {
				File file = new File(root);
				if (file.getName().equals(volume[0])) return joinPath(file, volume[1]);
			}
		}
		return null;
	}

	private static String findTreePath(Context context, Uri tree) {
		String[] volume = getTreeVolume(tree);
		return volume == null ? null : findVolumePath(context, volume);
	}

	/**
	 * Looks under the storage roots, two levels deep, for a folder named as the volume that holds
	 * the tree's folder.
	 */
	private class DirSearch extends Thread {
		private final Context mContext;
		private final Uri mTree;
		private final String[] mVolume;
		private final int mIndex;
		volatile boolean cancelled = false;
		volatile boolean notifyCancel = false;

		DirSearch(Context context, Uri tree, String[] volume, int index) {
			mContext = context;
			mTree = tree;
			mVolume = volume;
			mIndex = index;
		}

		@Override
		public void run() {
			String path = null;
			for (String root : new String[] { "/storage", "/mnt" }) {
				path = search(new File(root), 2);
				if (path != null || cancelled) break;
			}
			String action;
			if (cancelled) {
				if (!notifyCancel) return;
				action = SEARCHING + "CANCEL";
			} else if (path != null && storeTree(mContext, mTree, path, mIndex)) {
				action = SEARCHING + "COMPLETE";
			} else {
				action = SEARCHING + "ERROR";
			}
			if (mSearch == this) mSearch = null;
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
		}

		private String search(File dir, int depth) {
			File[] files = dir.listFiles();
			if (files == null) return null;
			for (File file : files) {
				if (cancelled) return null;
				if (!file.isDirectory()) continue;
				if (file.getName().equals(mVolume[0])) {
					String path = joinPath(file, mVolume[1]);
					if (new File(path).isDirectory()) return path;
				}
				if (depth > 0) {
					String path = search(file, depth - 1);
					if (path != null) return path;
				}
			}
			return null;
		}
	}
}
