/*
 * Background loader that collects APK files into a list of Apk entries. It scans three sources in
 * order: the public Downloads tree, then the configured backup folder, then, only when filter is
 * true, a set of broad storage roots. Each candidate goes through checkList, so a file whose
 * canonical path is already listed is skipped. An entry whose sourceDir equals a string in
 * checkedPaths is marked checked. If getData() returns a non-null list, that list is returned and
 * nothing is scanned.
 */
package com.eldeto.core.frame.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import asia.eldeto.appmanager.core.GlobalState;

import com.eldeto.core.frame.app.AsyncLoaderCompati;
import com.eldeto.core.frame.model.Apk;
import com.eldeto.core.frame.storage.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class LoaderApkTask extends AsyncLoaderCompati<List<Apk>> {
	/**
	 * When true, loadInBackground also scans the wide storage roots from
	 * getExtraExternalStorageList.
	 */
	final boolean filter;
	final String[] checkedPaths;
	public LoaderApkTask(Context context, boolean filter, String[] checkedPaths) {
		super(context);
		this.filter = filter;
		this.checkedPaths = checkedPaths;
	}
	@Override
	public List<Apk> loadInBackground() {
		// Set only when Downloads exists; it is compared against the backup path later so the same
		// tree is not scanned twice.
		String downloadsPath = "";
		List<Apk> datas = getData();
		if (datas != null) return datas;
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		PackageManager pm = getContext().getPackageManager();
		// RegexFileFilter tests file names, and TrueFileFilter below makes listFiles descend into
		// every subdirectory.
		RegexFileFilter apkFilter = new RegexFileFilter(".*.apk");
		datas = new ArrayList<Apk>();
		if (downloads != null) {
			try {
				Collection<File> files = FileUtils.listFiles(downloads, apkFilter, TrueFileFilter.TRUE);
				for (File f : files) {
					// Each file has its own try, so one APK that fails to become an Apk is printed
					// and skipped without ending the scan.
					try {
						if (checkList(datas, f)) {
							Apk p = new Apk(f, pm);
							// A null checkedPaths leaves every entry unchecked. Otherwise an entry is
							// checked when its sourceDir equals one of the given strings.
							if (checkedPaths != null) {
								for (String path : checkedPaths) {
									if (p.sourceDir.equals(path)) {
										p.check = true;
										break;
									}
								}
							}
							datas.add(p);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				files.clear();
			} catch (Exception e) {

			}

			downloadsPath = downloads.getAbsolutePath();

		}

		String myBk = GlobalState.getBackUpOutPath(getContext());
		String def = GlobalState.getDefaultBackUpOutPath();

		if (myBk != null) {
			try {
				// The backup folder is scanned only when it is neither the default backup path nor
				// the Downloads directory.
				if (!myBk.equals(def) && !myBk.equals(downloadsPath)) {
					File root = new File(myBk);
					if (root.exists() && root.isDirectory()) {
						for (File f : FileUtils.listFiles(root, apkFilter, TrueFileFilter.TRUE)) {
							try {
								if (checkList(datas, f)) {
									Apk p = new Apk(f, pm);
									if (checkedPaths != null) {
										for (String path : checkedPaths) {
											if (p.sourceDir.equals(path)) {
												p.check = true;
												break;
											}
										}
									}
									datas.add(p);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}



		if (filter) {
			// A HashSet merges files reached from overlapping roots when they have the same path.
			// The same file reached through different paths, such as /sdcard and /storage, can
			// still appear twice here; checkList then drops the duplicate by canonical path.
			Set<File> fileSet = new HashSet<>();
			setFileList(getExtraExternalStorageList(getContext(), null), apkFilter, fileSet);
			for (File f : fileSet ) {
				if (f.canRead() && checkList(datas, f)) {
					Apk p = new Apk(f, pm);
					if (checkedPaths != null) {
						for (String path : checkedPaths) {
							if (p.sourceDir.equals(path)) {
								p.check = true;
								break;
							}
						}
					}
					datas.add(p);
				}
			}
		}

		return datas;
	}
	/**
	 * Adds every matching file under each readable root to fileSet. A null set or root collection
	 * returns with nothing added, and a listing failure on one root is ignored so the others still
	 * run.
	 */
	private void setFileList(Set<File> root, RegexFileFilter apkFilter, Set<File> fileSet) {
		try {
			if (fileSet == null) return;
			if (root == null) return;
			for (File dir : root) {
				if (dir != null && dir.exists() && dir.canRead()) {
					try {
						Collection<File> files = FileUtils.listFiles(dir, apkFilter, TrueFileFilter.TRUE);
						for (File f : files) {
							if (!fileSet.contains(f)) {
								fileSet.add(f);
							}
						}
					} catch (Exception e) {

					}
				}
			}
		} catch (Exception e) {}
	}
	/**
	 * Adds f only if it is non-null, exists, is not already present and does not share its
	 * absolute path with checked.
	 */
	private void setupExtraFileSet(Set<File> set, File f, File checked) {
		if (f == null) return;
		if (set == null) return;
		if (!f.exists()) return;
		if (set.contains(f)) return;
		if (checked != null && checked.getAbsolutePath().equals(f.getAbsolutePath())) return;
		set.add(f);
	}
	/**
	 * Builds the candidate scan roots. It is called here with checked null, so no root is excluded
	 * by that rule.
	 */
	private Set<File> getExtraExternalStorageList(Context con, File checked) {
		Set<File> set = new HashSet<>();

		setupExtraFileSet(set, Environment.getExternalStorageDirectory(), checked);

		setupExtraFileSet(set, new File("/storage"), checked);
		setupExtraFileSet(set, new File("/sdcard"), checked);
		setupExtraFileSet(set, new File("/mnt/sdcard"), checked);
		setupExtraFileSet(set, new File("/mnt"), checked);

		if (con != null) {
			ArrayList<String> list = FileUtil.getExtSdCardPaths(con);
			if (list != null) {
				for (String p : list) {
					setupExtraFileSet(set, new File(p), checked);
				}
			}
		}
		setupExtraFileSet(set, Environment.getDataDirectory(), checked);
		return set;

	}
	// Returns true when the file is not yet in the list (compared by canonical path).
	public boolean checkList(List<Apk> list, File file) {
		// A null list or file returns false, so the caller adds nothing.
		if (list == null) return false;
		if (file == null) return false;
		String canonicalPath = "";
		try {
			canonicalPath = file.getCanonicalPath();
		}
		catch (IOException e) {
			// If canonical resolution fails, the absolute path is used instead, so such a file is
			// only matched against the same absolute string.
			canonicalPath = file.getAbsolutePath();
		}
		for (Apk apk : list) {
			// Example: if /sdcard/x.apk and /storage/emulated/0/x.apk resolve to one canonical
			// path, the second one found is rejected.
			if (apk != null && apk.canonicalPath.equals(canonicalPath)) {
				return false;
			}
		}
		return true;
	}
}
