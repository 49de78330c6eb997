/*
 * Lists the APK files that a LoaderApkTask finds, sorted by ApkAdapter, and runs row and
 * floating-button actions on them: install, share, delete after confirmation, or open the store
 * page. Loading always goes through load(), which asks for storage permission first and otherwise
 * starts or restarts the loader on the activity's LoaderManager. onLoadFinished wraps each result
 * in a new ApkAdapter and reapplies the kept sort. Check flags live on the Apk objects themselves,
 * so counting, sharing and deleting the checked files all read them back from the adapter. The
 * filter and sort choice survive recreation through the saved state bundle.
 */
package asia.eldeto.appmanager.core;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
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
import com.eldeto.core.frame.model.Apk;
import com.eldeto.core.frame.storage.SAFInfo;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoaderApkTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The APK files page: lists what LoaderApkTask finds and installs, shares, deletes or opens the
 * store page of the files.
 */
public abstract class BaseApkFragment extends AbsHomeFragment<Apk> implements
        OnPackageAdapterCallBackListener, LoaderManager.LoaderCallbacks<List<Apk>> {

    /**
     * BaseHomeActivity's loader uses 10 on the same LoaderManager.
     */
    private static final int LOADER_ID = 20;

    /**
     * Set together with the file Uri in the install intent, so an activity that views APK archives
     * is chosen.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    // Action codes, the indexes of R.array.apk_action_list.
    private static final int ACTION_CHECK = 0;
    private static final int ACTION_INSTALL = 1;
    private static final int ACTION_SHARE = 2;
    private static final int ACTION_DELETE = 3;
    private static final int ACTION_STORE = 4;

    /**
     * ApkAdapter's sort codes in the order of R.array.apk_sort_list; the last (removable) is
     * offered from Lollipop on.
     */
    private static final int[] SORT_CODES = {0, 1, 2, 3, 5};

    /**
     * Null until the first load finishes; the entry points that read it return early while it is
     * null.
     */
    private ApkAdapter mAdapter;
    /**
     * Passed to each new LoaderApkTask, so a change takes effect only through load(true).
     */
    private boolean mFilter = false;
    /**
     * -1 means no sort has been chosen, and onLoadFinished then leaves the rows in the loader's
     * order.
     */
    private int mSortType = -1;
    /**
     * Ascending by default; setSort flips it when the same key is picked twice.
     */
    private boolean mSortUp = true;

    /**
     * The FileProvider authority that content Uris are made with from Nougat on.
     */
    public abstract String getAuthority();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only restored state is read; on a first creation the field defaults stay.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getBoolean("apk_filter");
            // These defaults match the field defaults, so a bundle without a key behaves like a
            // fresh page.
            mSortType = savedInstanceState.getInt("apk_sort_type", -1);
            mSortUp = savedInstanceState.getBoolean("apk_sort_up", true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back.
        outState.putBoolean("apk_filter", mFilter);
        outState.putInt("apk_sort_type", mSortType);
        outState.putBoolean("apk_sort_up", mSortUp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A page whose view is made again keeps its rows; otherwise the loader starts, or hands
        // back what it kept over a recreation.
        if (mAdapter != null) {
            setAdapter(mAdapter);
        } else {
            load(false);
        }
    }

    private void load(boolean restart) {
        // Without storage access the permission dialog is shown instead; its result arrives in
        // onStorageAllowedResult, which loads with restart.
        if (!GlobalState.isStorageAllowed(getActivity())) {
            onCallPermissionDialog();
        } else if (restart) {
            // restartLoader drops the old result and calls onCreateLoader again, so a changed
            // filter and the current checked paths reach the new LoaderApkTask.
            getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            // initLoader reuses a loader that already has this id, with its last result, so a
            // recreated page gets its rows without a new scan.
            getActivity().getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onStorageAllowedResult() {
        // Restarts so the scan runs now that storage can be read.
        load(true);
    }

    @Override
    public Loader<List<Apk>> onCreateLoader(int id, Bundle args) {
        // The checked files' paths go along so they stay checked after the reload.
        return new LoaderApkTask(getActivity().getApplicationContext(), mFilter, getCheckedPaths());
    }

    @Override
    public void onLoadFinished(Loader<List<Apk>> loader, List<Apk> data) {
        // A page that has left its activity leaves the result to the page that takes the loader
        // over.
        if (!isAdded()) {
            return;
        }
        // The adapter works on the loader's own list, so removals and checks survive when the
        // loader hands the list back after a recreation.
        mAdapter = new ApkAdapter(getActivity(), data, package_name_show, base_text_scale, this);
        // A chosen sort is reapplied to every fresh adapter; with -1 the rows keep the loader's
        // order.
        if (mSortType != -1) {
            mAdapter.setSort(mSortType, mSortUp);
        }
        // The badge counts the checked files in the new data, which can include files kept checked
        // through the paths given to the loader.
        updateNotificationsBadge(getCheckedCount());
        // A detached page gets the adapter when its view is made again.
        if (getView() != null) {
            setAdapter(mAdapter);
            // The floating button is refreshed only together with the adapter, once the page has a
            // view.
            refreshShowFooterButton();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Apk>> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the menu has no such item, so the check mark is set only when
        // it exists.
        MenuItem filter = menu.findItem(R.id.menu_apk_filter);
        if (filter != null) {
            filter.setChecked(mFilter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_sort) {
            showSortDialog();
        } else if (itemId == R.id.menu_apk_filter) {
            // Turns the scan of all storage on or off.
            mFilter = !mFilter;
            // load(true) restarts the loader so the new filter value reaches LoaderApkTask.
            item.setChecked(mFilter);
            load(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showSortDialog() {
        String[] labels = getResources().getStringArray(R.array.apk_sort_list);
        // Before Lollipop the last label and code are cut off, so the removable sort can't be
        // picked; there count is 4 and the codes offered are 0, 1, 2 and 3.
        int count = SAFInfo.isLOLLIPOP() ? SORT_CODES.length : SORT_CODES.length - 1;
        // selected stays -1 when the current sort isn't among the offered codes, the initial -1
        // included, so the dialog opens with nothing marked.
        int selected = -1;
        for (int i = 0; i < count; i++) {
            if (SORT_CODES[i] == mSortType) {
                selected = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.menu_sort)
                .listSelector(R.drawable.dialog_item_selector)
                .items(Arrays.copyOf(labels, count))
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which indexes the shortened label list, and it lines up with SORT_CODES
                        // because both keep the same order.
                        setSort(SORT_CODES[which]);
                        return true;
                    }
                }).show();
    }

    /**
     * The current key again reverses the order; a new key starts ascending.
     */
    private void setSort(int type) {
        // For example, picking the size code twice gives size ascending, then size descending;
        // picking name afterwards gives name ascending.
        if (mSortType == type) {
            mSortUp = !mSortUp;
        } else {
            mSortType = type;
            mSortUp = true;
        }
        // With no adapter yet the choice is still kept, and onLoadFinished applies it.
        if (mAdapter != null) {
            mAdapter.setSort(mSortType, mSortUp);
        }
    }

    @Override
    public void updatePackageShow() {
        if (mAdapter != null) {
            // Only the current adapter is updated here; a later adapter is built with the
            // inherited value as it then stands.
            mAdapter.setPackageShow(package_name_show);
        }
    }

    @Override
    public void updateTextScale() {
        if (mAdapter != null) {
            // As with the package name setting, a later adapter picks up the inherited scale when
            // it is built.
            mAdapter.setBaseTextScale(base_text_scale);
        }
    }

    @Override
    public String getItemClickActionTypeName() {
        // A fixed name for the setting that holds this page's click action, separate from the app
        // pages' names.
        return "APK_ITEM_CLICK_ACTION_TYPE_KEY";
    }

    @Override
    public int getItemClickActionTypeDefault() {
        return ACTION_CHECK;
    }

    @Override
    public String getItemLongClickActionTypeName() {
        return "APK_ITEM_LONG_CLICK_ACTION_TYPE_KEY";
    }

    @Override
    public int getItemLongClickActionTypeDefault() {
        return ACTION_INSTALL;
    }

    @Override
    public int[] getActionTypeSelectList() {
        // The codes offered for the click settings; createActionTypeSelectListValues maps them by
        // index to labels of R.array.apk_action_list.
        return new int[]{ACTION_CHECK, ACTION_INSTALL, ACTION_SHARE, ACTION_DELETE, ACTION_STORE};
    }

    @Override
    public CharSequence[] createActionTypeSelectListValues(int[] codes) {
        return createActionTypeSelectListValues(R.array.apk_action_list, codes);
    }

    @Override
    public void listItemClick(AdapterView<?> parent, View view, int position, long id, int action_type) {
        // Click and long click differ only in the action code passed in.
        runAction(position, action_type);
    }

    @Override
    public void listItemLongClick(AdapterView<?> parent, View view, int position, long id, int action_type) {
        runAction(position, action_type);
    }

    private void runAction(int position, int actionType) {
        // A position outside the adapter's rows is ignored rather than read.
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        Apk apk = mAdapter.getItem(position);
        switch (actionType) {
            case ACTION_CHECK:
                toggleCheck(position);
                break;
            case ACTION_INSTALL:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // getFileUri picks a content or a file Uri, and startFileIntent adds the read
                // grant that a content Uri needs.
                intent.setDataAndType(getFileUri(new File(apk.sourceDir)), APK_MIME);
                startFileIntent(intent);
                break;
            case ACTION_SHARE:
                shareApks(Collections.singletonList(apk));
                break;
            case ACTION_DELETE:
                confirmDelete(Collections.singletonList(apk));
                break;
            case ACTION_STORE:
                PackageManager pm = getActivity().getPackageManager();
                // The store app intent is tried first and the browser one only when it is null.
                Intent store = Utilty.createIntentForPackageGooglePlay(pm, apk.pk);
                if (store == null) {
                    store = Utilty.createIntentForPackageGooglePlayBrowser(pm, apk.pk);
                }
                if (store != null) {
                    startActivity(store);
                } else {
                    Toast.makeText(getActivity(), R.string.notice_intent_notfound, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onClickCheckBox(int position, CheckBox checkBox) {
        if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
            toggleCheck(position);
        }
    }

    private void toggleCheck(int position) {
        Apk apk = mAdapter.getItem(position);
        // The flag sits on the Apk object, so it stays with the file through re-sorting and is
        // what getCheckedApks reads.
        apk.check = !apk.check;
        // Redraws the rows so the check box follows the flag.
        mAdapter.notifyDataSetChanged();
        updateNotificationsBadge(getCheckedCount());
        refreshShowFooterButton();
    }

    @Override
    public int setAllChoices(boolean onCheck) {
        if (mAdapter == null) {
            return 0;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getItem(i).check = onCheck;
        }
        // Returns the number now checked: all rows or none.
        return onCheck ? mAdapter.getCount() : 0;
    }

    /**
     * Scans every row on each call instead of keeping a separate checked list.
     */
    private ArrayList<Apk> getCheckedApks() {
        ArrayList<Apk> list = new ArrayList<Apk>();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.getItem(i).check) {
                    list.add(mAdapter.getItem(i));
                }
            }
        }
        return list;
    }

    private int getCheckedCount() {
        return getCheckedApks().size();
    }

    /**
     * The checked files' paths, in row order, handed to the loader so it can mark the same files
     * again.
     */
    private String[] getCheckedPaths() {
        ArrayList<Apk> checked = getCheckedApks();
        String[] paths = new String[checked.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = checked.get(i).sourceDir;
        }
        return paths;
    }

    @Override
    public void footerButtonClick(View view) {
        // Both floating-button actions do nothing with no file checked, since shareApks and
        // confirmDelete return on an empty list.
        shareApks(getCheckedApks());
    }

    @Override
    public void footerButtonLongClick(View view) {
        confirmDelete(getCheckedApks());
    }

    @Override
    public void backUpCompleteDataSet() {
        // New backups appear in the list.
        load(true);
    }

    @Override
    public void loadingCompleteDataSet() {
        // The installed apps' list is not shown on this page.
    }

    @Override
    public void dataAdd(Apk data) {
        // Ignored before the first load has made an adapter.
        if (mAdapter != null) {
            mAdapter.add(data);
        }
    }

    /**
     * The backup folder changed: the rows' removable labels follow it, and the list is read again.
     */
    public void changeBackupPath() {
        if (mAdapter != null) {
            mAdapter.resetTreePath(SAFManager.getInstance().getSetTreePath(getActivity()));
        }
        load(true);
    }

    /**
     * From Nougat on a file goes out as a content Uri of the app's FileProvider, before that as a
     * file Uri.
     */
    private Uri getFileUri(File file) {
        // isNougat is inherited; FileProvider resolves the Uri only for an authority that matches
        // a provider declared for this app.
        if (isNougat) {
            return FileProvider.getUriForFile(getActivity(), getAuthority(), file);
        }
        return Uri.fromFile(file);
    }

    private void startFileIntent(Intent intent) {
        if (isNougat) {
            // Only a content Uri needs the read grant; a file Uri before Nougat carries none.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.notice_intent_notfound, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareApks(List<Apk> apks) {
        if (apks.isEmpty()) {
            return;
        }
        Intent intent;
        // One file goes as a single send with its own stream; several go as ACTION_SEND_MULTIPLE
        // with a Uri list and one label per line.
        if (apks.size() == 1) {
            File file = new File(apks.get(0).sourceDir);
            intent = Utilty.createIntentForSendMessage(file.getName(), getLabel(apks.get(0)), file);
            intent.putExtra(Intent.EXTRA_STREAM, getFileUri(file));
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            StringBuilder text = new StringBuilder();
            for (Apk apk : apks) {
                uris.add(getFileUri(new File(apk.sourceDir)));
                text.append(getLabel(apk)).append("\n");
            }
            // trim drops the newline after the last label; two files labelled "A : 1.0" and "B :
            // 2.0" give the text "A : 1.0\nB : 2.0".
            intent = Utilty.createIntentForSendMessage("", text.toString().trim());
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        startFileIntent(intent);
    }

    private String getLabel(Apk apk) {
        // A file whose package couldn't be read has a null name and is labelled by its file name
        // instead, such as "app.apk".
        return apk.name != null ? apk.name + " : " + apk.ver : new File(apk.sourceDir).getName();
    }

    private void confirmDelete(final List<Apk> apks) {
        if (apks.isEmpty()) {
            return;
        }
        // The message is followed by a blank line and then one file name per line.
        StringBuilder names = new StringBuilder(getString(R.string.notice_delete_confirm_message)).append("\n");
        for (Apk apk : apks) {
            names.append("\n").append(new File(apk.sourceDir).getName());
        }
        // Nothing is deleted until the positive button is pressed.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.notice_delete_confirm_title)
                .content(names.toString())
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteApks(apks);
                    }
                }).show();
    }

    /**
     * A file on removable storage can only be deleted through the granted tree; one outside it is
     * left and counted for the user.
     */
    private void deleteApks(List<Apk> apks) {
        int notRemovable = 0;
        int failed = 0;
        for (Apk apk : apks) {
            boolean deleted;
            if (apk.removal) {
                if (!apk.isRemovalTree(getActivity())) {
                    notRemovable++;
                    continue;
                }
                deleted = deleteFromTree(apk);
            } else {
                deleted = new File(apk.sourceDir).delete();
            }
            // Only a file actually deleted leaves the list; a failed one keeps its row and adds to
            // failed.
            if (deleted) {
                mAdapter.remove(apk);
            } else {
                failed++;
            }
        }
        // Each kind of skipped file gets its own notice carrying its count.
        if (notRemovable > 0) {
            Toast.makeText(getActivity(), getString(R.string.notice_delete_not_removable, notRemovable), Toast.LENGTH_LONG).show();
        }
        if (failed > 0) {
            Toast.makeText(getActivity(), getString(R.string.notice_delete_failed, failed), Toast.LENGTH_LONG).show();
        }
        // Deleted rows may have been checked, so the badge and floating button are recounted.
        updateNotificationsBadge(getCheckedCount());
        refreshShowFooterButton();
    }

    /**
     * Walks from the backup folder's DocumentFile down the file's path below that folder.
     */
    private boolean deleteFromTree(Apk apk) {
        String root = SAFManager.getInstance().getSetTreePath(getActivity());
        // With no backup folder set there is no tree to walk.
        if (root == null) {
            return false;
        }
        // The file path must contain the folder path followed by "/"; with root
        // "/storage/X/Backup" and sourceDir "/storage/X/Backup/sub/a.apk" the walk looks up "sub"
        // and then "a.apk".
        int index = apk.sourceDir.indexOf(root + "/");
        SAFInfo info = SAFManager.getInstance().createSAFInfo(getActivity());
        if (index == -1 || info == null) {
            return false;
        }
        DocumentFile document = info.getDocumentFileFromTree(getActivity());
        // Each name is looked up as a child of the previous document; findFile gives null for a
        // missing one, and the next step then ends the walk with false.
        for (String name : apk.sourceDir.substring(index + root.length() + 1).split("/")) {
            if (document == null) {
                return false;
            }
            document = document.findFile(name);
        }
        // The last lookup can also be null, for a file that is already gone.
        return document != null && document.delete();
    }
}
