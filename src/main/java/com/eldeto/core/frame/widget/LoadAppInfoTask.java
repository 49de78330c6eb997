package com.eldeto.core.frame.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.setting.myutil.Disablable;

import com.eldeto.core.frame.app.AsyncLoaderCompati;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every installed package as an AppInfo.
 */
public class LoadAppInfoTask extends AsyncLoaderCompati<List<AppInfo>> {
	public LoadAppInfoTask(Context context) {
		super(context);
	}
	@Override
	public List<AppInfo> loadInBackground() {
		List<AppInfo> datas = new ArrayList<AppInfo>();
		List<PackageInfo> infos = Utilty.getAllApp(getContext());
		if (infos != null) {
			PackageManager pm = getContext().getPackageManager();
			Disablable disablable = Disablable.getInstance(getContext());
			for (PackageInfo info : infos) {
				try {
					AppInfo app = new AppInfo(info, disablable);
					// The label is read here, off the main thread, and kept for the rows and the
					// name sort.
					app.getName(pm);
					datas.add(app);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return datas;
	}
}
