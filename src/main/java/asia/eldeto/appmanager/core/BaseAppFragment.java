/*
 * Fills a page with the installed apps the activity has already loaded, keeping those a subclass's
 * accept() admits, and sorts them through PackageAdapter. Row clicks and the floating button run
 * actions on the apps: details, open, uninstall, store page, share, backup or a home shortcut. The
 * activity reports a finished load, installs, removals and changes through loadingCompleteDataSet,
 * dataAdd, dataRemove and dataChange, which match apps by package name. Check flags sit on the
 * activity's AppInfo objects, and each change recounts the badge and, for the shown page, the
 * floating button.
 */
package asia.eldeto.appmanager.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoadAppIconCache;
import com.eldeto.core.frame.widget.ObservableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of installed apps: lists the activity's apps that accept takes, runs the row actions and
 * the floating button on them, and follows the installs, removals and changes the activity passes
 * on.
 */
public abstract class BaseAppFragment extends AbsHomeFragment<AppInfo> implements OnPackageAdapterCallBackListener {

    /**
     * Request codes above 0 start their screens for a result, which onActivityResult passes on to
     * the activity.
     */
    private static final int REQUEST_UNINSTALL = 401;
    private static final int REQUEST_DETAILS = 402;

    // Action codes, the indexes of R.array.app_action_list.
    private static final int ACTION_CHECK = 0;
    private static final int ACTION_DETAILS = 1;
    private static final int ACTION_OPEN = 2;
    private static final int ACTION_UNINSTALL = 3;
    private static final int ACTION_STORE = 4;
    private static final int ACTION_SHARE = 5;
    private static final int ACTION_BACKUP = 6;
    private static final int ACTION_SHORTCUT = 7;

    /**
     * Null until loadingCompleteDataSet has run with data, a list view and an activity present.
     */
    private PackageAdapter mAdapter;
    /**
     * PackageAdapter's sort code, the index of R.array.app_sort_list; by name at first.
     */
    private int mSortType = 1;
    /**
     * Ascending by default; flipped in the sort dialog when the same key is picked again.
     */
    private boolean mSortUp = true;

    /**
     * The page's rule: whether it lists this app.
     */
    protected abstract boolean accept(AppInfo info);

    /**
     * The user page uninstalls; the system pages open the details screen instead.
     */
    protected boolean isUserPage() {
        // By default a page counts as a system page; a subclass returns true to be the user page.
        return false;
    }

    @Override
    public void initListView(Activity parent, ObservableListView listView) {
        super.initListView(parent, listView);
        // A page made after the apps came fills at once.
        loadingCompleteDataSet();
    }

    @Override
    public void loadingCompleteDataSet() {
        List<AppInfo> datas = getCallBack().getDatas();
        // Any of these may be missing early in the page's life; initListView calls this again once
        // the list view exists.
        if (datas == null || mListView == null || getActivity() == null) {
            return;
        }
        // The filtered list is new but holds the activity's own AppInfo objects, so check flags
        // set on this page are set on those objects.
        List<AppInfo> list = new ArrayList<AppInfo>();
        for (AppInfo info : datas) {
            if (accept(info)) {
                list.add(info);
            }
        }
        mAdapter = new PackageAdapter(getActivity(), list, package_name_show, base_text_scale, this);
        // The kept sort is applied to each fresh adapter, so reloading keeps the user's order.
        mAdapter.setSort(mSortType, mSortUp);
        setAdapter(mAdapter);
        updateCheckCount();
    }

    public void dataRemove(AppInfo info) {
        if (mAdapter == null) {
            return;
        }
        // Matched by package name rather than by object identity.
        int index = indexOf(info);
        if (index >= 0) {
            mAdapter.remove(mAdapter.getItem(index));
        }
        updateCheckCount();
    }

    @Override
    public void dataAdd(AppInfo info) {
        // An app already listed under the same package name is ignored, so an app reported twice
        // appears once.
        if (mAdapter == null || !accept(info) || indexOf(info) >= 0) {
            return;
        }
        mAdapter.add(info);
        // The sort is applied again after the add so the new row follows the chosen order.
        mAdapter.setSort(mSortType, mSortUp);
        updateCheckCount();
    }

    /**
     * An app that no longer meets the rule leaves, one that now meets it joins.
     */
    public void dataChange(AppInfo info) {
        // dataAdd returns early for an app already listed, so an app that still meets the rule
        // stays in place and the notify below redraws its changed row.
        if (accept(info)) {
            dataAdd(info);
        } else {
            dataRemove(info);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateCheckCount();
    }

    private int indexOf(AppInfo info) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // A linear scan; the first row with an equal package name wins.
            if (mAdapter.getItem(i).pk.equals(info.pk)) {
                return i;
            }
        }
        return -1;
    }

    private List<AppInfo> getCheckedList() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.getItem(i).check) {
                    list.add(mAdapter.getItem(i));
                }
            }
        }
        return list;
    }

    /**
     * The badge shows the checked count; the floating button follows it while this page is shown.
     */
    private void updateCheckCount() {
        updateNotificationsBadge(getCheckedList().size());
        // getCurrentPage tells whether this page is the one shown, so a hidden page leaves the
        // floating button alone.
        if (getCallBack().getCurrentPage(this)) {
            refreshShowFooterButton();
        }
    }

    @Override
    public void onClickCheckBox(int position, CheckBox checkBox) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        AppInfo info = mAdapter.getItem(position);
        info.check = !info.check;
        // The box is set directly instead of notifying the adapter, so only the tapped row
        // changes.
        checkBox.setChecked(info.check);
        updateCheckCount();
    }

    @Override
    public int setAllChoices(boolean onCheck) {
        if (mAdapter == null) {
            return 0;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getItem(i).check = onCheck;
        }
        return onCheck ? mAdapter.getCount() : 0;
    }

    @Override
    public void backUpCompleteDataSet() {
        // After a backup every check is cleared; the notify below redraws the rows, since
        // setAllChoices only sets the flags.
        setAllChoices(false);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateCheckCount();
    }

    @Override
    public void updatePackageShow() {
        if (mAdapter != null) {
            mAdapter.setPackageShow(package_name_show);
        }
    }

    @Override
    public void updateTextScale() {
        if (mAdapter != null) {
            mAdapter.setBaseTextScale(base_text_scale);
        }
    }

    @Override
    public String getItemClickActionTypeName() {
        // The class name keeps each subclass's click settings apart; a subclass named UserFragment
        // gets "UserFragment_ITEM_CLICK_ACTION_TYPE_KEY".
        return getClass().getSimpleName() + "_ITEM_CLICK_ACTION_TYPE_KEY";
    }

    @Override
    public int getItemClickActionTypeDefault() {
        return ACTION_CHECK;
    }

    @Override
    public String getItemLongClickActionTypeName() {
        return getClass().getSimpleName() + "_ITEM_LONG_CLICK_ACTION_TYPE_KEY";
    }

    @Override
    public int getItemLongClickActionTypeDefault() {
        return ACTION_DETAILS;
    }

    /**
     * Uninstalling is offered on the user page only.
     */
    @Override
    public int[] getActionTypeSelectList() {
        if (isUserPage()) {
            return new int[]{ACTION_CHECK, ACTION_DETAILS, ACTION_OPEN, ACTION_UNINSTALL, ACTION_STORE, ACTION_SHARE, ACTION_BACKUP, ACTION_SHORTCUT};
        }
        return new int[]{ACTION_CHECK, ACTION_DETAILS, ACTION_OPEN, ACTION_STORE, ACTION_SHARE, ACTION_BACKUP, ACTION_SHORTCUT};
    }

    @Override
    public CharSequence[] createActionTypeSelectListValues(int[] codes) {
        return createActionTypeSelectListValues(R.array.app_action_list, codes);
    }

    @Override
    public void listItemClick(AdapterView<?> parent, View view, int position, long id, int action_type) {
        runAction(position, action_type);
    }

    @Override
    public void listItemLongClick(AdapterView<?> parent, View view, int position, long id, int action_type) {
        runAction(position, action_type);
    }

    private void runAction(int position, int actionType) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        AppInfo info = mAdapter.getItem(position);
        // Checking is the one action handled on the row itself; the others run on the AppInfo and
        // are shared with the floating button.
        if (actionType == ACTION_CHECK) {
            info.check = !info.check;
            mAdapter.notifyDataSetChanged();
            updateCheckCount();
        } else {
            runAction(info, actionType);
        }
    }

    private void runAction(AppInfo info, int actionType) {
        PackageManager pm = getActivity().getPackageManager();
        Intent in;
        switch (actionType) {
            case ACTION_DETAILS:
                // Details and uninstall carry request codes above 0, so their return reaches
                // onActivityResult.
                startIntent(Utilty.createIntentForAndroidSettingsDETAILS(pm, info.pk), REQUEST_DETAILS);
                break;
            case ACTION_OPEN:
                startIntent(Utilty.createIntentForOpenApp(pm, info.pk), 0);
                break;
            case ACTION_UNINSTALL:
                startIntent(Utilty.createIntentForPackageUninstall(pm, info.pk), REQUEST_UNINSTALL);
                break;
            case ACTION_STORE:
                in = Utilty.createIntentForPackageGooglePlay(pm, info.pk);
                // The browser store intent is used only when the store app intent is null.
                startIntent(in != null ? in : Utilty.createIntentForPackageGooglePlayBrowser(pm, info.pk), 0);
                break;
            case ACTION_SHARE:
                // Shares the app's name with text built from its package by
                // createGooglePlayUrlForPackage; no file is attached.
                startIntent(Utilty.createIntentForSendMessage(info.getName(pm), Utilty.createGooglePlayUrlForPackage(info.pk)), 0);
                break;
            case ACTION_BACKUP:
                // A row backup passes multi as false, so the single-backup confirmation setting
                // applies.
                backUp(Collections.singletonList(info), false);
                break;
            case ACTION_SHORTCUT:
                // The shortcut opens the app and carries its icon.
                in = Utilty.createIntentForOpenApp(pm, info.pk);
                if (in != null) {
                    in = Utilty.createIntentForHomeShortcut(getActivity(), info.getName(pm),
                            LoadAppIconCache.toBitmap(Utilty.getPackageIcon(pm, info.pk)), in);
                }
                if (in != null) {
                    // The shortcut request goes out as a broadcast, not as an activity start.
                    getActivity().sendBroadcast(in);
                } else {
                    showIntentNotFound();
                }
                break;
        }
    }

    /**
     * A request code above 0 starts the intent for a result, so its return is seen.
     */
    private void startIntent(Intent in, int requestCode) {
        // An intent that is null or that hasIntentAvailable rejects shows the notice instead of
        // being started.
        if (in == null || !Utilty.hasIntentAvailable(getActivity().getPackageManager(), in)) {
            showIntentNotFound();
        } else if (requestCode > 0) {
            startActivityForResult(in, requestCode);
        } else {
            startActivity(in);
        }
    }

    private void showIntentNotFound() {
        Toast.makeText(getActivity(), R.string.notice_intent_notfound, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity is told whatever the result code, so a cancelled uninstall is reported too.
        if (requestCode == REQUEST_UNINSTALL || requestCode == REQUEST_DETAILS) {
            getCallBack().onUninstallAndDetailFinish();
        }
    }

    /**
     * Uninstalls the checked apps on the user page, opens their details screens on the system
     * pages.
     */
    @Override
    public void footerButtonClick(View view) {
        // One screen is started for each checked app, in row order.
        for (AppInfo info : getCheckedList()) {
            runAction(info, isUserPage() ? ACTION_UNINSTALL : ACTION_DETAILS);
        }
    }

    @Override
    public void footerButtonLongClick(View view) {
        // A long click backs up all checked apps with multi as true.
        backUp(getCheckedList(), true);
    }

    /**
     * Needs storage access and a usable backup folder first; asks for confirmation while the
     * setting for a single (row) or multiple (floating button) backup says so.
     */
    private void backUp(final List<AppInfo> apps, boolean multi) {
        if (apps.isEmpty()) {
            return;
        }
        if (!GlobalState.isStorageAllowed(getActivity())) {
            onCallPermissionDialog();
            return;
        }
        // Stops when the inherited checkSAFEnableSetting returns false.
        if (!checkSAFEnableSetting()) {
            return;
        }
        // GlobalState keeps separate confirmation settings for single and multiple backups, chosen
        // by multi.
        if (GlobalState.getBackupDialogShow(getActivity(), multi)) {
            PackageManager pm = getActivity().getPackageManager();
            StringBuilder content = new StringBuilder(getString(R.string.notice_backup_confirm_message));
            content.append('\n');
            for (AppInfo info : apps) {
                content.append('\n').append(info.getName(pm));
            }
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.notice_backup_confirm_title)
                    .content(content.toString())
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // apps is final so this callback can still use it after backUp has
                            // returned.
                            startBackUp(apps);
                        }
                    }).show();
        } else {
            startBackUp(apps);
        }
    }

    private void startBackUp(List<AppInfo> apps) {
        // Package names and source paths go as two parallel lists, with index i in each naming the
        // same app.
        ArrayList<String> packages = new ArrayList<String>();
        ArrayList<String> sourceDir = new ArrayList<String>();
        for (AppInfo info : apps) {
            packages.add(info.pk);
            sourceDir.add(info.sourceDir);
        }
        getCallBack().onBackUpApps(packages, sourceDir);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The APK filter item has no use for installed apps, so this page's menu drops it.
        menu.removeItem(R.id.menu_apk_filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_sort) {
            showSortDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The current key again reverses the order; a new key starts ascending.
     */
    private void showSortDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.menu_sort)
                .listSelector(R.drawable.dialog_item_selector)
                .items(R.array.app_sort_list)
                .itemsCallbackSingleChoice(mSortType, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which equals mSortType only when the current key is picked again; then
                        // mSortUp flips, otherwise it becomes true, and which is stored directly
                        // as PackageAdapter's code.
                        mSortUp = which != mSortType || !mSortUp;
                        mSortType = which;
                        if (mAdapter != null) {
                            mAdapter.setSort(mSortType, mSortUp);
                        }
                        return true;
                    }
                }).show();
    }
}
