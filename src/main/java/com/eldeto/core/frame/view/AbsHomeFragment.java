/*
 * Base for the list tabs of the home screen: it wires the list's tap and long tap to subclass
 * handlers, passing an action code that is read from the default SharedPreferences once and then
 * cached, and it lets the user pick those codes from a single-choice dialog. It keeps a count of
 * checked items, which drives the badge in the options menu and, through the host activity's
 * OnFragmentCallBackListener, whether the footer buttons show. An Activity host that does not
 * implement that listener makes attach throw. It also handles the storage permission request and
 * the SAF backup-setting prompt, while subclasses supply the data handling, preference keys,
 * defaults and selectable codes.
 */
package com.eldeto.core.frame.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.core.R;
import asia.eldeto.appmanager.core.SAFManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.widget.ObservableListView;

public abstract class AbsHomeFragment <T> extends BaseViewPagerTabListViewFragment<T>{

	private OnFragmentCallBackListener mCallBack;
	public final boolean isNougat=Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	/**
	 * Badge text view; it is null until onCreateOptionsMenu runs, so before then
	 * updateNotificationsBadge only stores the count.
	 */
	TextView mCounter;

	@Override
	public void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The listener is taken here only on API 22 and below; onAttach(Context) takes it on every
        // level, and assigning it twice does no harm.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
        	onAttachContext(activity);
        }
	}

	private void onAttachContext(Context context) {
        // A non-Activity context leaves mCallBack unchanged; an Activity that does not implement
        // the listener throws ClassCastException.
        if (context instanceof Activity) {
        	Activity activity = (Activity)context;
			if(activity instanceof OnFragmentCallBackListener){
	            mCallBack = (OnFragmentCallBackListener) activity;
			}else{
				throw new ClassCastException("activity not set OnFragmentCallBackListener.");
			}
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Display settings are read once per creation; changePackageShow and changeTextScale
		// update them afterwards.
		package_name_show = GlobalState.getPackageNameShow(getActivity());
		base_text_scale = GlobalState.getBaseTextScale(getActivity());
	}

	@Override
	public void initListView(Activity parent, ObservableListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The action code is resolved at click time, so a choice made in the dialog
				// applies to the next tap without rebinding the listeners.
				listItemClick(parent, view, position, id, getItemClickActionType(getItemClickActionTypeName()));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				listItemLongClick(parent, view, position, id, getItemLongClickActionType(getItemLongClickActionTypeName()));
				// Returning true consumes the long press so it does not also fire onItemClick.
				return true;
			}
		});
		// Sets footer visibility from the current checked count through the host callback, so the
		// host must already be attached.
		refreshShowFooterButton();
	}
	
	public abstract void updatePackageShow();
	protected boolean package_name_show = false;
	
	public abstract void updateTextScale();
	protected float base_text_scale = 1;
	
	public OnFragmentCallBackListener getCallBack(){
		return mCallBack;
	}
	
	public abstract String getItemClickActionTypeName();
	public abstract int getItemClickActionTypeDefault();
	public abstract String getItemLongClickActionTypeName();
	public abstract int getItemLongClickActionTypeDefault();
	public abstract int[] getActionTypeSelectList();
	public abstract CharSequence[] createActionTypeSelectListValues(int[] codes);
	/**
	 * The labels of the given action codes, each code being an index into the array resource.
	 */
	protected CharSequence[] createActionTypeSelectListValues(int arrayRes, int[] codes){
		String[] labels = getResources().getStringArray(arrayRes);
		CharSequence[] values = new CharSequence[codes.length];
		for(int i=0; i<codes.length; i++){
			// Each code must be a valid index into the array, or an ArrayIndexOutOfBoundsException
			// is thrown. Example: codes {2, 0} with labels {"Open", "Detail", "Run"} give {"Run",
			// "Open"}.
			values[i] = labels[codes[i]];
		}
		return values;
	}
	public abstract void listItemClick(AdapterView<?> parent, View view, int position, long id, int action_type);
	public abstract void listItemLongClick(AdapterView<?> parent, View view, int position, long id, int action_type);
	public abstract void backUpCompleteDataSet();
	public abstract void loadingCompleteDataSet();
	public abstract void dataAdd(T data);
	public abstract int setAllChoices(boolean onCheck);
	public abstract void footerButtonClick(View view);
	public abstract void footerButtonLongClick(View view);
	
	/**
	 * -1 means the code has not been loaded from preferences yet.
	 */
	private int mActionType = -1;
	public void setItemClickActionType(String actionType_name, int code){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putInt(actionType_name, code);
        // apply writes in the background; the cached field is updated at once, so the next tap
        // already uses the new code.
        e.apply();
        mActionType = code;
	}
	
	public int getItemClickActionType(String actionType_name){
		// The key is used only on the first call; after that the cached code is returned whatever
		// name is passed.
		if(mActionType == -1){
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        mActionType = sp.getInt(actionType_name, getItemClickActionTypeDefault());
		}
		return mActionType;
	}
	
	private int mActionTypeLong = -1;
	public void setItemLongClickActionType(String actionType_name, int code){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putInt(actionType_name, code);
        e.apply();
        mActionTypeLong = code;
	}
	
	public int getItemLongClickActionType(String actionType_name){
		// Same caching as the tap action: the key is read only while the cache holds -1.
		if(mActionTypeLong == -1){
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        mActionTypeLong = sp.getInt(actionType_name, getItemLongClickActionTypeDefault());
		}
		return mActionTypeLong;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.checked_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_select);
        // The select item shows a custom badge view instead of an icon, so its clicks go to the
        // view listener below and not to onOptionsItemSelected.
        MenuItemCompat.setActionView(item, R.layout.badge_layout);
        View view = MenuItemCompat.getActionView(item);
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With any item checked, a tap clears all checks; otherwise it checks all.
				// setAllChoices returns the new count, which becomes the badge value.
				if(mNotificationsCount > 0){
					updateNotificationsBadge(setAllChoices(false));
				}else{
					updateNotificationsBadge(setAllChoices(true));
				}
				getAdapter().notifyDataSetChanged();
				refreshShowFooterButton();
			}
		});
        mCounter = (TextView) view.findViewById(R.id.menu_badge_text);
        mCounter.setTypeface(Typeface.SANS_SERIF);
        // The menu can be rebuilt, so the badge is restored from the stored count.
        updateNotificationsBadge(mNotificationsCount);
	}
	
	/**
	 * The checked_menu items that choose the tap and long-tap actions.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_action_click){
			onItemActionMenuDialog(false);
		}else if(item.getItemId() == R.id.menu_action_longclick){
			onItemActionMenuDialog(true);
		}else{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private int mNotificationsCount = 0;
	public void updateNotificationsBadge(int count) {
		mNotificationsCount = count;
		if(mCounter != null){
			if(mNotificationsCount > 0) {
				if (mNotificationsCount > 999) {
					// The text size changes only when the count crosses 999, judged by the current
					// text. Example: 1000 after 998 switches to the badge_text_over size and shows
					// "+999"; 5 after that switches back to badge_text_nomal and shows "5".
					if(mCounter.getText() != null && !mCounter.getText().equals("+999")){
						mCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.badge_text_over));
					}
					mCounter.setText("+999");
				} else {
					if(mCounter.getText() != null && mCounter.getText().equals("+999")){
						mCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.badge_text_nomal));
					}
					mCounter.setText(Integer.toString(mNotificationsCount));
				}
				if(mCounter.getVisibility() != View.VISIBLE){
					mCounter.setVisibility(View.VISIBLE);
				}
			} else {
				// A count of zero or below hides the badge and clears its text.
				mCounter.setVisibility(View.GONE);
				mCounter.setText("");
			}
		}
	}
	
	public int getNotificationsCount(){
		return mNotificationsCount;
	}

	/**
	 * Requires a non-null callback, which onAttachContext sets from an implementing Activity.
	 */
	public void refreshShowFooterButton(){
		if(mNotificationsCount > 0){
			getCallBack().showFooterButton(true);
		}else{
			getCallBack().showFooterButton(false);
		}
	}
	
	public void resetCheck(){
	}
	
    protected void onItemActionMenuDialog(final boolean longTap) {
    	final int actionType;
    	if(!longTap){
    		actionType = getItemClickActionType(getItemClickActionTypeName());
    	}else{
    		actionType = getItemLongClickActionType(getItemLongClickActionTypeName());
    	}
    	final int[] entries = getActionTypeSelectList();
    	// A null code list or null labels end here without showing any dialog.
    	if(entries == null){
    		return;
    	}
    	// Labels must line up index for index with entries, since the chosen index is mapped back
    	// through entries[which].
    	CharSequence[] lists = createActionTypeSelectListValues(entries);
    	if(lists == null){
    		return;
    	}
    	// Preselects the row of the current code; if that code is not among the entries, the first
    	// row is preselected.
    	int selected = 0;
    	for(int i=0; i<entries.length; i++){
    		if(actionType == entries[i]){
    			selected = i;
    			break;
    		}
    	}
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
				.title(!longTap ? getString(R.string.menu_action_click_item) : getString(R.string.menu_action_longclick_item))
				.listSelector(R.drawable.dialog_item_selector)
				.items(lists)
				.itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						if(!longTap){
				    		// entries[which] maps the chosen row back to its code, which is saved
				    		// and cached at once.
				    		setItemClickActionType(getItemClickActionTypeName(), entries[which]);
				    	}else{
				    		setItemLongClickActionType(getItemLongClickActionTypeName(), entries[which]);
				    	}
						return true;
					}
				}).build();
        dialog.show();
    }
	
	/**
	 * パッケージ名を表示するかしないかを変更する
	 * 
	 * @param show
	 */
	public void changePackageShow(boolean show){
		this.package_name_show = show;
		updatePackageShow();
	}
	
	/**
	 * フォントサイズを変更する
	 * @param scale
	 */
	public void changeTextScale(float scale){
		this.base_text_scale = scale;
		// Applies the scale through the base class first, then lets the subclass refresh its rows.
		setInfoTextScale(base_text_scale);
		updateTextScale();
	}
	
    protected void onCallPermissionDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title(R.string.permission_dialog_title)
		.content(VersionSuportUtility.fromHtml(getString(R.string.permission_dialog_message)))
		.onPositive(new MaterialDialog.SingleButtonCallback() {
		    @Override
		    public void onClick(MaterialDialog dialog, DialogAction which) {
		        requestStoragePermission();
		    }
		})
		.positiveText(getString(R.string.permission_dialog_positive))
		.positiveColor(ContextCompat.getColor(getActivity(), R.color.material_red_600));

		builder.show();
	}
	
	private void requestStoragePermission() {
		if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		}
		// Request code 1122 is the one matched in onRequestPermissionsResult.
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1122);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 1122:
				// Success is judged by GlobalState.isStorageAllowed rather than by grantResults,
				// and only on Marshmallow or later; a denial shows nothing.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if(GlobalState.isStorageAllowed(getActivity())){
						Toast.makeText(getActivity(), R.string.permission_success_message, Toast.LENGTH_SHORT).show();
						onStorageAllowedResult();
					}
				}
				break;
		}
	}
	
	/**
	 * Hook run after storage access is confirmed; it does nothing here.
	 */
	public void onStorageAllowedResult(){
		
	}
	
	public boolean checkSAFEnableSetting(){
		boolean isSAF = false;
		// Returns true only when SAF access is already set up; otherwise it shows a dialog whose
		// positive button asks the host to open backup settings, and returns false at once without
		// waiting for that dialog.
		if(isSAFInfo()){
			isSAF = true;
		}else{
			new MaterialDialog.Builder(getActivity())
					.title(R.string.notice_saf_no_grant_dialog_title)
					.content(R.string.notice_saf_no_grant_dialog_message)
					.positiveText(R.string.menu_backup_settings)
					.negativeText(android.R.string.cancel)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							if (mCallBack != null) {
								mCallBack.onRequestBackUpSetting();
							}
							dialog.dismiss();
						}
					}).show();
		}
		return isSAF;
	}
	
    public boolean isSAFInfo(){
		return SAFManager.getInstance().isEnableSAFInfo(getContext());
    }
}
