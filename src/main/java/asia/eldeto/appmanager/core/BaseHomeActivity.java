/*
 * Keeps the home screen's app list and keeps it in step with the view-pager adapter. The list
 * comes back from saved state when possible, and the loader fills or replaces it later. A loaded
 * flag controls both what getDatas returns and what gets saved, so callers get null until a
 * complete list exists. Uninstall, install and detail-change callbacks edit the list in place and
 * pass each changed AppInfo to the pager adapter. Menu items and the info dialog hand their
 * app-specific parts to the abstract hooks.
 */
package asia.eldeto.appmanager.core;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.setting.myutil.Disablable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.AbsHomeActivity;
import com.eldeto.core.frame.view.OnFragmentCallBackListener;
import com.eldeto.core.frame.widget.LoadAppInfoTask;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHomeActivity extends AbsHomeActivity implements
        LoaderManager.LoaderCallbacks<List<AppInfo>>,
        OnFragmentCallBackListener {

    /**
     * Working list that fragments read through getDatas. It stays null until it is restored or
     * loaded, and the package callbacks below change it in place.
     */
    private List<AppInfo> mDatas;

    /**
     * True only while mDatas holds a complete restored or loaded list. getDatas and
     * onSaveInstanceState both check it.
     */
    private boolean loaded = false;

    public abstract int getAppNameRes();

    public abstract int getInfoMessageRes();

    public abstract int getInfoContactRes();

    public abstract void onShowHelp();

    /**
     * Receives the info dialog's ad view and the dialog itself before the dialog is shown.
     */
    public abstract void setInfoAd(View dialog, MaterialDialog dialogW);

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a finished list is saved, as an AppInfo array under "datas", the same key onCreate
        // reads back.
        if (mDatas != null && loaded) {
            outState.putParcelableArray("datas", mDatas.toArray(new AppInfo[mDatas.size()]));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("datas")) {

            Parcelable[] d = savedInstanceState.getParcelableArray("datas");

            if (d != null) {

                // Every element is cast to AppInfo. If any step throws, the partial list is
                // dropped and loaded stays false, so the app waits for the loader's result
                // instead.
                try {
                    mDatas = new ArrayList<>();
                    for (Parcelable s : d) {
                        mDatas.add((AppInfo) s);
                    }
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mDatas != null) {
                        mDatas.clear();
                        mDatas = null;
                    }
                    loaded = false;
                }

            }

        }

        // Starts or reattaches loader 10. When it delivers, onLoadFinished replaces any list
        // restored above.
        getLoaderManager().initLoader(10, null, this);

        Context c = getApplicationContext();
        //setup below access permission
        if (!GlobalState.isStorageAllowed(c)) {

            // The permission dialog is offered only when storage is not allowed and the stored
            // show flag, which defaults to true, is still set.
            if (GlobalState.getPermissionTempShow(c)) {
                onCallPermissionDialog(true);
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_info) {
            showInfoDialog();
        } else if (itemId == R.id.menu_help) {
            onShowHelp();
        } else if (itemId == R.id.menu_netwark_usage) {
            publishNetUsage();
        } else if (itemId == R.id.menu_battery_usage) {
            publishBatteryUsage();
        } else if (itemId == R.id.menu_view_settings) {
            onRequestViewSetting();
        } else if (itemId == R.id.menu_backup_settings) {
            onRequestBackUpSetting();
        }
        // Every item is passed on to the superclass, whether or not a branch above handled it.
        return super.onOptionsItemSelected(item);
    }


    private void showInfoDialog() {

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(getAppNameRes()))
                .iconRes(R.drawable.ic_launcher)
                .maxIconSizeRes(R.dimen.list_icon_size_normal)
                .customView(R.layout.dialog_infoview, true)
                .build();

        View root = dialog.getCustomView();

        // If there is no custom view, nothing is wired up and the dialog is never shown.
        if (root != null) {

            TextView vd = (TextView) root.findViewById(R.id.info_message);
            if (vd != null) {
                vd.setText(VersionSuportUtility.fromHtml(getString(getInfoMessageRes())));
            }

            root.findViewById(R.id.info_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The message body is the contact string resource formatted with this app's
                    // versionName. A null intent is skipped, but the dialog still closes.
                    Intent in = Utilty.createIntentForSendToMessage("mailto:support@appmanager.example"
                            , ""
                            , getString(getInfoContactRes()
                            , Utilty.getPackageInfo(getApplicationContext(), getPackageName()).versionName));

                    if (in != null) {
                        startActivity(in);
                    }

                    dialog.dismiss();
                }
            });

            root.findViewById(R.id.info_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent in = Utilty.createIntentForPackageGooglePlay(getPackageManager(), getPackageName());

                    if (in != null) {
                        startActivity(in);
                    }

                    dialog.dismiss();
                }
            });

            // The subclass gets the ad view before show(), so anything it sets is in place when
            // the dialog appears.
            setInfoAd(root.findViewById(R.id.info_ad), dialog);

            dialog.show();

        }

    }


    @Override
    public List<AppInfo> getDatas() {
        // Returns null while loading is unfinished, even if mDatas holds a list.
        return loaded ? mDatas : null;
    }

    @Override
    public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {
        // The loader's list becomes the shared list, and the adapter is told the full data set is
        // ready.
        mDatas = data;
        loaded = true;
        getViewPagerAdapter().loadingCompleteDataSet();
    }

    @Override
    public void onLoaderReset(Loader<List<AppInfo>> loader) {
    }

    @Override
    public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        return new LoadAppInfoTask(getApplicationContext());
    }

    @Override
    public void finishUninstall(String pk) {
        if (mDatas != null && pk != null) {
            // Walking from the end lets remove run inside the loop without skipping entries. Every
            // entry whose pk matches is passed to the adapter first and then removed.
            for (int i = mDatas.size() - 1; i >= 0; i--) {
                if (mDatas.get(i).pk.equals(pk)) {
                    AppInfo out = mDatas.get(i);
                    getViewPagerAdapter().dataUninstallRemoveAppInfo(out);
                    mDatas.remove(out);
                }
            }
        }
    }

    @Override
    public void onUninstallAndDetailFinish() {

    }

    @Override
    public void installPackage(String pk) {

        if (mDatas == null || pk == null) {
            return;
        }

        boolean in = false;

        // This is only a presence check, so a pk already in the list is never added twice.
        for (int i = mDatas.size() - 1; i >= 0; i--) {
            if (mDatas.get(i).pk.equals(pk)) {
                in = true;
                break;
            }
        }

        if (!in) {

            // A new AppInfo is appended and pushed to the adapter only when getPackageInfo returns
            // non-null.
            PackageInfo info = Utilty.getPackageInfo(getPackageManager(), pk);
            if (info != null) {
                AppInfo out = new AppInfo(info, Disablable.getInstance(getApplicationContext()));
                mDatas.add(out);
                getViewPagerAdapter().dataAddAppInfo(out);
            }

        }

    }

    @Override
    public void changeDetailApp(String pk) {
        if (mDatas != null && pk != null) {
            for (int i = mDatas.size() - 1; i >= 0; i--) {
                if (mDatas.get(i).pk.equals(pk)) {
                    AppInfo out = mDatas.get(i);
                    // For each match, the enabled state is re-read, the check mark is cleared, and
                    // the adapter is notified.
                    out.enabled = Utilty.getPackageInfo(getPackageManager(), pk).applicationInfo.enabled;
                    out.check = false;
                    getViewPagerAdapter().dataChangeAppInfo(out);
                }
            }
        }

    }

    @Override
    public void showActionBar() {
        showToolbar();
    }

    @Override
    public void showFooterButton(boolean show) {
        showFloatingButton(show);
    }

}
