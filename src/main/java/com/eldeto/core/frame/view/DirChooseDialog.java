/*
 * Shows a folder browser dialog built with MaterialDialog. Builder stores the choose-button label
 * and start path in the fragment arguments and shows it. onCreateDialog walks that path up to an
 * existing folder and lists its subfolders, and the dialog stays open while taps move mFolder.
 * mFolder is the state that the list callback, both buttons and onSaveInstanceState share; it is
 * saved under the same key the arguments use, so a recreated dialog reopens where the user was.
 * Results reach the hosting activity only when it implements FolderCallback.
 */
package com.eldeto.core.frame.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import asia.eldeto.appmanager.core.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Folder chooser: lists ".." and the subfolders of the current folder; a tap opens one, the choose
 * button hands the current folder to the activity's FolderCallback.
 */
public class DirChooseDialog extends DialogFragment {

	/**
	 * Implemented by the hosting activity: onFolderSelection follows the choose button, and
	 * onFolderDismiss follows the cancel button, back or a touch outside.
	 */
	public interface FolderCallback {
		void onFolderSelection(DirChooseDialog dialog, File folder);

		void onFolderDismiss();
	}

	private static final String KEY_CHOOSE_BUTTON = "choose_button";
	/**
	 * Read from the arguments on first creation and from the saved state afterwards.
	 */
	private static final String KEY_PATH = "current_path";

	private File mFolder;
	/**
	 * Matches the shown items shifted by one: item i + 1 is mSubFolders[i]. Each listItems call
	 * rebuilds it, so the indices stay in step with the list on screen.
	 */
	private File[] mSubFolders;

	public static class Builder {
		private final FragmentActivity mActivity;
		private int mChooseButton = android.R.string.ok;
		/**
		 * Taken from the external storage root when the Builder is made.
		 */
		private String mInitialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		private String mTag = "DIR_CHOOSE";

		public Builder(FragmentActivity activity) {
			mActivity = activity;
		}

		public Builder chooseButton(int resId) {
			mChooseButton = resId;
			return this;
		}

		public Builder initialPath(String path) {
			// Null keeps the default start path.
			if (path != null) mInitialPath = path;
			return this;
		}

		public Builder tag(String tag) {
			mTag = tag;
			return this;
		}

		public DirChooseDialog show() {
			DirChooseDialog dialog = new DirChooseDialog();
			Bundle args = new Bundle();
			args.putInt(KEY_CHOOSE_BUTTON, mChooseButton);
			args.putString(KEY_PATH, mInitialPath);
			dialog.setArguments(args);
			dialog.show(mActivity.getSupportFragmentManager(), mTag);
			return dialog;
		}
	}

	/**
	 * Null when the activity does not implement FolderCallback; the callers then skip the call.
	 */
	private FolderCallback getCallback() {
		return getActivity() instanceof FolderCallback ? (FolderCallback) getActivity() : null;
	}

	/**
	 * ".." first, then the subfolders by name.
	 */
	private String[] listItems() {
		File[] folders = mFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		// listFiles gives null for an unreadable folder or an I/O error, and the list then shows
		// only "..".
		mSubFolders = folders != null ? folders : new File[0];
		Arrays.sort(mSubFolders, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		String[] items = new String[mSubFolders.length + 1];
		items[0] = getString(R.string.dir_choose_parent);
		for (int i = 0; i < mSubFolders.length; i++) {
			items[i + 1] = mSubFolders[i].getName();
		}
		return items;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The saved state comes first, so a recreated dialog opens at the folder reached, not at
		// the start path.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		mFolder = new File(state.getString(KEY_PATH));
		// A path not made yet opens at its nearest existing parent.
		while (mFolder != null && !mFolder.isDirectory()) {
			mFolder = mFolder.getParentFile();
		}
		// Reached when no parent of the path exists.
		if (mFolder == null) mFolder = Environment.getExternalStorageDirectory();
		return new MaterialDialog.Builder(getActivity())
				.title(mFolder.getAbsolutePath())
				.items(listItems())
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						// Item 0 goes up, so at the root getParentFile is null and nothing
						// changes. For example, with items "..", "Download", "Music", which 2
						// opens mSubFolders[1], Music. A folder that can't be read is not entered.
						File next = which == 0 ? mFolder.getParentFile() : mSubFolders[which - 1];
						if (next != null && next.canRead()) {
							mFolder = next;
							dialog.setTitle(mFolder.getAbsolutePath());
							// This also refreshes mSubFolders for the next tap.
							dialog.setItems(listItems());
						}
					}
				})
				.autoDismiss(false)
				.positiveText(getArguments().getInt(KEY_CHOOSE_BUTTON))
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						FolderCallback callback = getCallback();
						// The dialog closes before the activity gets the folder.
						dismiss();
						if (callback != null) callback.onFolderSelection(DirChooseDialog.this, mFolder);
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						FolderCallback callback = getCallback();
						dismiss();
						if (callback != null) callback.onFolderDismiss();
					}
				})
				.build();
	}

	/**
	 * Back or a touch outside leaves without choosing.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// The cancel button calls dismiss, which does not reach onCancel, so each way out gives a
		// single onFolderDismiss.
		super.onCancel(dialog);
		FolderCallback callback = getCallback();
		if (callback != null) callback.onFolderDismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under KEY_PATH, which onCreateDialog prefers on recreation.
		outState.putString(KEY_PATH, mFolder.getAbsolutePath());
	}
}
