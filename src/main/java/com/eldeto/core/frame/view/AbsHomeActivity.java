/*
 * Abstract base for the app's home screen, a tabbed pager with three navigation pages. It watches
 * system package install, change and removal events and hands them to subclass hooks. A local
 * broadcast receiver drives a notification frame that shows backup progress and results, and a
 * toolbar title popup switches the page. The floating button forwards taps to the fragment on the
 * current pager page. It also builds the view and backup settings dialogs and runs the storage
 * permission and SAF folder grant flow, which goes through onActivityResult and a pausable handler
 * and then reopens the backup settings dialog. Subclasses supply the backup service control and
 * the package event hooks.
 */
package com.eldeto.core.frame.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.eldeto.appmanager.core.BackUpErrorAdapter;
import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.core.PauseHandler;
import asia.eldeto.appmanager.core.R;
import asia.eldeto.appmanager.core.SAFManager;
import asia.eldeto.appmanager.core.SimpleProgressDialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.eldeto.core.frame.app.FileUtility;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.storage.SAFInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclasses supply the backup service (create, update, stop, running check), the package event
 * hooks and onRestartActivity. Everything else on the home screen is driven from here.
 */
public abstract class AbsHomeActivity extends BaseViewPagerTabListViewActivity
 implements SimpleProgressDialogFragment.Callback, DirChooseDialog.FolderCallback, OnFragmentCallBackListener {
	/**
	 * Handler for messages that come from the SAF search broadcasts. onResume attaches the
	 * activity and onDestroy detaches it, so processMessage only acts while an activity is
	 * attached.
	 */
	static class ConcreteHandler extends PauseHandler {
	    protected AbsHomeActivity activity;

	    final void setActivity(AbsHomeActivity activity) {
	     this.activity = activity;
	    }

	    @Override
	    protected final boolean storeMessage(Message message) {
	     // Returns true for every message, so no message is turned away from storage while the
	     // handler is paused.
	     return true;
	    }

	    @Override
	    protected final void processMessage(Message msg) {
	     AbsHomeActivity activity = this.activity;
	     // The activity is null before the first onResume and after onDestroy, so messages that
	     // arrive then are dropped.
	     if (activity == null) {
	       return;
	     }

	     switch (msg.what) {
	     // what 100 with arg1 1 is the message that mBackUpReceiver sends for all three SAF search
	     // outcomes. The progress dialog is closed first, then the backup settings dialog is
	     // reopened and the pages are told the backup path may have changed.
	     case 100:
	       switch(msg.arg1){
	       case 1:
		       activity.simpleProgressDismiss();
		       activity.onRequestBackUpSetting();
		   	   activity.refreshChangeBackupPath();
	       }
	       break;
	     }
	    }
	   };
	/**
	 * Static, so it outlives the instance. onCreate sets it and a finishing onDestroy clears it.
	 * The delayed process kill scheduled in onDestroy checks it again, so a new home instance
	 * created within that minute cancels the kill.
	 */
	public static boolean starting = false;
    /**
     * Shared by the show and hide scale animations of the notification frame.
     */
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Also used for the plain postDelayed calls that hide the notification frame or retry a backup
     * start.
     */
    private ConcreteHandler handler = new ConcreteHandler();
    /**
     * Registered in onCreate. onDestroy unregisters it and sets it to null, so it is unregistered
     * at most once.
     */
    public InstallReciever mInstallReciever = null;
    /**
     * Holds the direction the frame is going in, not only its finished state. showNotification
     * sets it as soon as an animation starts, so a repeated call in the same direction does
     * nothing.
     */
    boolean mNotifiShow;
    /**
     * Created lazily and reused as the parent for every row measured in measureContentWidth.
     */
    private FrameLayout mMeasureParent;
    private TextView mNavigationTitle;
    private FloatingActionButton mFooterView;
    /**
     * The drawable id last put on the floating button. setFloatingButtonImage compares against it
     * to skip setting the same image again.
     */
    private int floatingImageRes;
    /**
     * The notification frame. showNotification scales it to 0 and sets it GONE to hide it, and
     * scales it back to 1 to show it.
     */
    View mBackupFrame;
    private TextView mBackupNotice;
    /**
     * Shown only while update broadcasts arrive. The finish broadcast resets it to 0 and hides it
     * again.
     */
    ProgressWheel mProgressWheel;
    @Override
    protected int initFirstNavigationPage() {
    	return 0;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// starting is set before super.onCreate, so the flag is already true while the base class
    	// builds the pager.
    	starting = true;
		super.onCreate(savedInstanceState);
		// A new instance has not been asked to restart for a theme change. onDestroy reads this
		// flag to decide whether the app is really exiting.
		isRestartTheme = false;
		mInstallReciever = new InstallReciever();
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mInstallReciever, filter);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("ACTION_BACKUP_UPDATE_UNINSTALL");
        filter2.addAction("ACTION_BACKUP_FINISH_UNINSTALL");
        filter2.addAction("ACTION_BACKUP_CHANCEL_UNINSTALL");
        filter2.addAction("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_COMPLETE");
        filter2.addAction("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_ERROR");
        filter2.addAction("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_CANCEL");
        // Backup progress and SAF search results come through LocalBroadcastManager, so only
        // broadcasts sent inside this app process reach mBackUpReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBackUpReceiver, filter2);
        // A launch intent may carry an "error" array of failed backups. The dialog is shown once,
        // and the extra is removed from the same intent so a later read of getIntent() does not
        // show it again.
        if(getIntent() != null && getIntent().getExtras() != null){
        	Bundle bundle = getIntent().getExtras();
        	if(bundle.containsKey("error")){
        		String[] error = bundle.getStringArray("error");
        		if(error != null){
        			showErrorBackUpResult(error);
        			getIntent().removeExtra("error");
        		}
        	}
        }
	}

	/**
	 * Handles the backup progress, finish and cancel actions by updating the notification frame.
	 * The three SAF directory search outcomes are all turned into the same handler message.
	 */
	private BroadcastReceiver mBackUpReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getAction() != null){
				if(intent.getAction().equals("ACTION_BACKUP_UPDATE_UNINSTALL")){
					// Progress text is only updated when both "progress" and "max" are present and
					// the notice view exists. The frame is still shown either way.
					if(intent.getExtras().containsKey("progress")
							&&  intent.getExtras().containsKey("max")
							&& mBackupNotice != null){
						int progress = intent.getIntExtra("progress", 1);
						int max = intent.getIntExtra("max", 1);
						if(mProgressWheel != null){
							if(mProgressWheel.getVisibility() != View.VISIBLE){
								mProgressWheel.setVisibility(View.VISIBLE);
							}
							// The cast avoids integer division. For progress 3 and max 12 the
							// wheel gets 0.25, where 3/12 in int arithmetic would give 0.
							mProgressWheel.setProgress(((float)progress)/max);
						}
						mBackupNotice.setText(getString(R.string.notice_backup_progress, progress, max));
					}
					showNotification(300,true);
				}else if(intent.getAction().equals("ACTION_BACKUP_CHANCEL_UNINSTALL")){
					showNotification(100,false);
				}else if(intent.getAction().equals("ACTION_BACKUP_FINISH_UNINSTALL")){
					// A scale of 0 means the frame is hidden. It is shown again so the finish
					// result can be seen even if the user dismissed it during the run.
					if(mBackupFrame.getScaleX() == 0){
						showNotification(100, true);
					}
					BaseNavigationAdapter adapter = getViewPagerAdapter();
					if(adapter != null){
						adapter.backUpCompleteDataSet();
					}
					if(mProgressWheel != null) {
						mProgressWheel.setInstantProgress(0);
						mProgressWheel.setVisibility(View.GONE);
					}
					Bundle bundle = intent.getExtras();
					if(bundle != null && mBackupNotice != null && mBackupFrame != null){
						String[] error = null;
						if(bundle.containsKey("error")) error = bundle.getStringArray("error");
						int countSuccess = 0;
						if(bundle.containsKey("max")) countSuccess = intent.getIntExtra("max", 0);
						// When some backups failed, the frame switches to the
						// background_backup_arert drawable. Its click listener is replaced, so a
						// tap hides the frame and lists the failures. The frame stays up until
						// tapped, and a bounce drops it in from 100 px above.
						if(error != null && error.length > 0){
							mBackupNotice.setText(getString(R.string.notice_backup_failed,error.length));
							mBackupFrame.setBackgroundResource(R.drawable.background_backup_arert);
							// A final copy is needed because the anonymous listener below captures
							// the array.
							final String[] errorList = error;
							mBackupFrame.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									showNotification(100,false);
									showErrorBackUpResult(errorList);
								}
							});
							ObjectAnimator animY = ObjectAnimator.ofFloat(mBackupFrame, "translationY", -100, 0);
							animY.setDuration(500);
							animY.setInterpolator(new BounceInterpolator());
							animY.start();
						}else{
							mBackupNotice.setText(getString(R.string.notice_backup_complete,countSuccess));
							ObjectAnimator animY = ObjectAnimator.ofFloat(mBackupFrame, "translationY", -100, 0);
							animY.setDuration(500);
							animY.setInterpolator(new BounceInterpolator());
							animY.start();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									showNotification(300, false);
								}
							}, 1500);
						}
					}else{
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								showNotification(300, false);
							}
						}, 1000);
					}
				}else if(intent.getAction().equals("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_COMPLETE")){
					// Complete, cancel and error all produce the same message (what 100, arg1 1).
					// Each outcome therefore closes the progress dialog and returns to the backup
					// settings.
					handler.handleMessage(handler.obtainMessage( 100,1, 0));
				}else if(intent.getAction().equals("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_CANCEL")){
					handler.handleMessage(handler.obtainMessage( 100,1, 0));
				}else if(intent.getAction().equals("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_ERROR")){
					handler.handleMessage(handler.obtainMessage( 100,1, 0));
				}
			}
		}
	};
    
    
    @Override
	protected void onResume() {
    	super.onResume();
		// The activity is attached before resume(), so any message processed from then on finds it
		// instead of hitting the null check in processMessage.
		handler.setActivity(this);
		handler.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the handler pairs with resume() in onResume.
		handler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mInstallReciever != null){
            unregisterReceiver(mInstallReciever);
            mInstallReciever = null;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackUpReceiver);
		// Detaching makes processMessage ignore any message that is handled after this instance is
		// gone.
		handler.setActivity(null);
		// This runs only for a real exit, not a theme restart. If no backup service is running, a
		// kill of the whole process is scheduled for 60*1000 ms (one minute) later. It is skipped
		// if a backup service started or a new instance set starting within that time.
		if (isFinishing() && !isRestartTheme){
			starting = false;
			if(!isBackUpServiceStarting()){
				// This local Handler shadows the field. The delayed kill does not go through the
				// pausable handler.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(!isBackUpServiceStarting() && !starting){
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				}, 60*1000);
			}
		}
	}
	@Override
	protected void initActionBar(int navigation_id, Toolbar toolbar) {
		if(toolbar != null){
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			mNavigationTitle = (TextView)toolbar.findViewById(R.id.navigation_spinner_title);
			switch(navigation_id){
			case 0:
				mNavigationTitle.setText(R.string.fragment_title_user);
				break;
			case 1:
				mNavigationTitle.setText(R.string.fragment_title_system);
				break;
			case 2:
				mNavigationTitle.setText(R.string.fragment_title_apk);
				break;
			}
			mNavigationTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbsHomeActivity.this, R.layout.spinner_navigation_item, R.id.navigation_spinner_drop, getResources().getStringArray(R.array.navigation_list));
					final ListPopupWindow lpw = new ListPopupWindow(AbsHomeActivity.this);
					lpw.setAdapter(adapter);
					// The popup is sized to its widest row as measured by measureContentWidth.
					// Otherwise ListPopupWindow would not size itself to its content.
					lpw.setContentWidth(measureContentWidth(adapter));
					lpw.setAnchorView(v);
					lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Positions 0 to 2 map straight to navigation ids, and any other
							// position leaves after false. The popup is dismissed before
							// changeShowViewAfter runs, and only a real page switch triggers that
							// hook.
							boolean after = false;
							switch(position){
							case 0:
								after = changeShowView(0);
								break;
							case 1:
								after = changeShowView(1);
								break;
							case 2:
								after = changeShowView(2);
								break;
							}
							lpw.dismiss();
							if(after) changeShowViewAfter();
						}
					});
					lpw.setModal(true);
					lpw.show();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// A menu entry is removed when no activity on the device can handle its intent, so every
		// visible entry can be launched.
		if(!publishBatteryUsageCheck()){
			menu.removeItem(R.id.menu_battery_usage);
		}
		if(!publishNetUsageCheck()){
			menu.removeItem(R.id.menu_netwark_usage);
		}
		return true;
	}
	/**
	 * Opens the system settings data usage screen by its explicit class name. If nothing resolves
	 * that intent, a toast is shown instead of calling startActivity.
	 */
	public void publishNetUsage(){
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(Utilty.hasIntentAvailable(getPackageManager(), it)) startActivity(it);
		else {
			Toast.makeText(getApplicationContext(), getString(R.string.notice_intent_notfound), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Builds the same intent as publishNetUsage, so whether the menu item is shown matches whether
	 * tapping it can launch.
	 */
	private boolean publishNetUsageCheck(){
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Utilty.hasIntentAvailable(getPackageManager(), it);
	}
	/**
	 * Opens the power usage summary through the standard action, with the same resolve-or-toast
	 * check as publishNetUsage.
	 */
	public void publishBatteryUsage(){
		Intent it = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(Utilty.hasIntentAvailable(getPackageManager(), it)) startActivity(it);
		else Toast.makeText(getApplicationContext(), getString(R.string.notice_intent_notfound), Toast.LENGTH_SHORT).show();
	}
	/**
	 * Uses the same intent as publishBatteryUsage so the menu check and the launch agree.
	 */
	private boolean publishBatteryUsageCheck(){
		Intent it = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Utilty.hasIntentAvailable(getPackageManager(), it);
	}
    /**
     * Returns true only when the adapter exists and naviId is 0, 1 or 2 and differs from the
     * current page. On a switch it sets the title, hides the floating button, calls changeSpinner,
     * and sets the page icon (delete, search or share). The button is left hidden here. Selecting
     * the current page returns false with no changes.
     */
    private boolean changeShowView(int naviId){
    	BaseNavigationAdapter adapter = getViewPagerAdapter();
    	if(adapter != null){
			switch(naviId){
			case 0:
				if(adapter.getNavigationId() == naviId) return false;
				mNavigationTitle.setText(R.string.fragment_title_user);
				showFloatingButton(false);
				changeSpinner(naviId);
				setFloatingButtonImage(R.drawable.ic_delete_white_24dp);
				break;
			case 1:
				if(adapter.getNavigationId() == naviId) return false;
				mNavigationTitle.setText(R.string.fragment_title_system);
				showFloatingButton(false);
				changeSpinner(naviId);
				setFloatingButtonImage(R.drawable.ic_search_white_24dp);
				break;
			case 2:
				if(adapter.getNavigationId() == naviId) return false;
				mNavigationTitle.setText(R.string.fragment_title_apk);
				showFloatingButton(false);
				changeSpinner(naviId);
				setFloatingButtonImage(R.drawable.ic_share_variant_white_24dp);
				break;
			default:
				return false;
			}
			return true;
    	}
    	return false;
    }
    /**
     * Empty hook, called only after changeShowView reports a real page switch.
     */
    public void changeShowViewAfter(){}
    @Override
    public boolean getCurrentPage(Fragment object) {
    	if(mPagerAdapter != null && mPager != null){
        	Fragment fmr = mPagerAdapter.getItemAt(mPager.getCurrentItem());
        	if(fmr != null){
        		return fmr.equals(object);
        	}
    	}
    	return false;
    }
	@Override
	protected void initView(int navigation_id, Bundle savedInstanceState) {
		mFooterView = (FloatingActionButton) findViewById(R.id.fab);
		switch(navigation_id){
		case 0:
			floatingImageRes = R.drawable.ic_delete_white_24dp;
			mFooterView.setImageResource(floatingImageRes);
			break;
		case 1:
			floatingImageRes = R.drawable.ic_search_white_24dp;
			mFooterView.setImageResource(floatingImageRes);
			break;
		case 2:
			floatingImageRes = R.drawable.ic_share_variant_white_24dp;
			mFooterView.setImageResource(floatingImageRes);
			break;
		}
		mFooterView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseNavigationAdapter adapter = getViewPagerAdapter();
						adapter.getItemAt(getViewPager().getCurrentItem()).footerButtonClick(v);
					}
				}
				);
		mFooterView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				BaseNavigationAdapter adapter = getViewPagerAdapter();
				adapter.getItemAt(getViewPager().getCurrentItem()).footerButtonLongClick(v);
				return true;
			}
		});
		mBackupFrame = findViewById(R.id.notification_frame);
		// Elevation is applied through ViewCompat with a dimension resource, so the frame casts a
		// shadow where the platform supports it.
		ViewCompat.setElevation(mBackupFrame, getResources().getDimension(R.dimen.fab_elevation_lollipop));
		mBackupNotice = (TextView)findViewById(R.id.notification_text);
		mProgressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);

		// The default tap action is cancelling a running backup. onBackUpApps restores this
		// listener after a failure run has replaced it.
		mBackupFrame.setOnClickListener(backupClickListener);
		// The starting state comes from the layout. If the frame is laid out hidden, the first
		// showNotification(…, true) call animates it in.
		mNotifiShow = mBackupFrame.getVisibility() == View.VISIBLE;
		mBackupNotice.setText(null);
	}
	/**
	 * Does nothing before initView has found the button, or when resId is already showing.
	 */
	public void setFloatingButtonImage(int resId){
		if(mFooterView != null && floatingImageRes != resId){
			floatingImageRes = resId;
			mFooterView.setImageResource(floatingImageRes);
		}
	}
    private void showFooter(int delay) {
    	// show(true) and hide(true) animate the button.
    	mFooterView.show(true);
    }
    private void hideFooter(int delay) {
    	mFooterView.hide(true);
    }
	public void showFloatingButton(boolean show) {
    	if(show) showFooter(200);
    	else hideFooter(200);
    }
    /**
     * delay is the animation duration in milliseconds. Showing makes the frame VISIBLE as the
     * scale-up starts. Hiding sets it GONE only after the scale-down ends, so it stays visible
     * while it shrinks.
     */
    public void showNotification(int delay,boolean show){
    	if(show){
    		if(!mNotifiShow){
    	        // Cancels a running show or hide first: its listener runs on the cancel, so the state
    	        // set after it here is not overwritten.
    	        mBackupFrame.animate().cancel();
    			// The flag is set before the animation starts, so calls made during the animation
    			// already see the new direction.
    			mNotifiShow = true;
    	        mBackupFrame.animate().scaleX(1)
	                .scaleY(1)
	                .setInterpolator(mInterpolator)
	                .setListener(new AnimatorListenerAdapter() {
	                    @Override
	                    public void onAnimationStart(Animator animation) {
	                    	mBackupFrame.setVisibility(View.VISIBLE);
	                    }
	
	                    @Override
	                    public void onAnimationEnd(Animator animation) {
	                    	mNotifiShow = true;
	                    }
	                })
	                .setDuration(delay)
	                .start();
    		}
    	}else{
    		if(mNotifiShow){
    	        // Same ordering as the show branch. Cancelling a running show fires its end
    	        // listener, which sets the flag true, so false is assigned only after the cancel.
    	        mBackupFrame.animate().cancel();
    			mNotifiShow = false;
    	        mBackupFrame.animate().scaleX(0)
	                .scaleY(0)
	                .setInterpolator(mInterpolator)
	                .setListener(new AnimatorListenerAdapter() {
	                    @Override
	                    public void onAnimationEnd(Animator animation) {
	                    	mNotifiShow = false;
	                    	// After shrinking to scale 0 the frame is removed from layout with
	                    	// GONE. The finish broadcast reads that zero scale to tell whether the
	                    	// frame is hidden.
	                    	mBackupFrame.setVisibility(View.GONE);
	                    }
	                })
	                .setDuration(delay)
	                .start();
    		}
    	}
    }
	/**
	 * Package events from InstallReciever arrive in these hooks. The backup hooks are called by
	 * onBackUpApps, onBackUpCancel, backupClickListener and onDestroy.
	 */
	public abstract void finishUninstall(String pk);
	public abstract void installPackage(String pk);
	public abstract void changeDetailApp(String pk);
	/**
	 * Returning false makes onBackUpApps start a fresh service intent 1000 ms later with the same
	 * lists.
	 */
	public abstract boolean onBackUpServiceUpdate(ArrayList<String> packages, ArrayList<String> sourceDir);
	public abstract void onBackUpServiceStop();
	public abstract Intent createBackUpServiceIntent();
	public abstract boolean isBackUpServiceStarting();
	@Override
	public void onBackUpApps(ArrayList<String> packages,
			ArrayList<String> sourceDir) {
		if(sourceDir != null && sourceDir.size() > 0){
			if(!isBackUpServiceStarting()){
				final Intent intent = createBackUpServiceIntent();
				if(intent == null) return;
				intent.putExtra("souces", sourceDir);
				intent.putExtra("pks", packages);
				startService(intent);
				mBackupNotice.setText(null);
				mBackupFrame.setBackgroundResource(R.drawable.background_backup);
				// Restores the tap-to-cancel listener, which a previous failed run may have
				// replaced with the error list listener.
				mBackupFrame.setOnClickListener(backupClickListener);
			}else{
				if(onBackUpServiceUpdate(packages, sourceDir)){
					
				}else{
					// The retry builds a new intent, so a null intent at that time simply skips
					// the start.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = createBackUpServiceIntent();
							if(intent != null){
								intent.putExtra("souces", sourceDir);
								intent.putExtra("pks", packages);
								startService(intent);
								mBackupNotice.setText(null);
								mBackupFrame.setBackgroundResource(R.drawable.background_backup);
							}
						}
					}, 1000);
				}
				// The listener is reset whether or not the running service accepted the update.
				mBackupFrame.setOnClickListener(backupClickListener);
			}
		// Shown for both the new-service and update paths. It is skipped only on the early return
		// for a null intent.
		showNotification(300,true);
		}
	}
	/**
	 * Stops the service only if it is running, but always hides the frame in 100 ms.
	 */
	public void onBackUpCancel() {
		if(isBackUpServiceStarting()){
			onBackUpServiceStop();
		}
		showNotification(100,false);
    }
    /**
     * A tap has no effect when no backup service is running.
     */
    public View.OnClickListener backupClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			if(isBackUpServiceStarting()) onBackUpCancel();
		}
	};
    @SuppressLint("InflateParams")
    public void showErrorBackUpResult(String[] error){
    	if(error != null){
			MaterialDialog dialog;
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
		       .title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_failed_list_title)))
		       .listSelector(android.R.color.transparent)
		       .adapter(new BackUpErrorAdapter(this, Arrays.asList(error)) , null);
			dialog = builder.build();
			dialog.show();
    	}
    }
    private FrameLayout getMeasureContentParent() {
        if (mMeasureParent == null) {
        	// Uses the application context and is created once, then reused for every measurement.
        	mMeasureParent = new FrameLayout(getApplicationContext());
        }
        return mMeasureParent;
    }
    /**
     * UNSPECIFIED specs let each row report its natural width. A row view is reused while the item
     * view type stays the same, and dropped when the type changes so getView never gets an
     * incompatible convertView. For rows 120, 200 and 150 px wide the result is 200. An empty
     * adapter gives 0.
     */
    private int measureContentWidth(ListAdapter listAdapter) {

        // Save the width
        int maxWidth  = 0;
        View itemView = null;
        int itemType  = 0;

        final int widthMeasureSpec  =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = listAdapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            itemView = listAdapter.getView(i, itemView, getMeasureContentParent());
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            final int itemWidth = itemView.getMeasuredWidth();

             if (itemWidth > maxWidth) {
                 maxWidth = itemWidth;
             }
        }

         return maxWidth;
    }
	/**
	 * Forwards the package name setting to every fragment the adapter holds. valueAt walks all
	 * stored fragments whatever their keys are.
	 */
	public void changePackageShow(boolean show){
    	BaseNavigationAdapter adapter = getViewPagerAdapter();
    	if(adapter != null){
    		SparseArray<AbsHomeFragment<?>> array = adapter.getFragments();
    		if(array != null){
    			for(int i=0;i<array.size();i++){
    				array.valueAt(i).changePackageShow(show);
    			}
    		}
    	}
	}
	/**
	 * Forwards the text scale to every held fragment in the same way as changePackageShow.
	 */
	public void changeTextScale(float scale){
    	BaseNavigationAdapter adapter = getViewPagerAdapter();
    	if(adapter != null){
    		SparseArray<AbsHomeFragment<?>> array = adapter.getFragments();
    		if(array != null){
    			for(int i=0;i<array.size();i++){
    				array.valueAt(i).changeTextScale(scale);
    			}
    		}
    	}
	}
	/**
	 * Set only when the user confirms a theme change, just before onRestartActivity. This way
	 * onDestroy does not schedule the exit kill. onCreate of the new instance clears it.
	 */
	private boolean isRestartTheme = false;
	/**
	 * Builds the view settings dialog with three controls: a dark theme toggle that needs
	 * confirmation and restarts, a package name toggle applied at once, and a text size bar
	 * applied when the drag ends. A control missing from the layout is skipped.
	 */
	public void onRequestViewSetting(){
		MaterialDialog dialog; 
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
	       .title(R.string.menu_view_settings)
	       .customView(R.layout.base_view_settings,true);
		dialog = builder.build();
		View view = dialog.getCustomView();
		if(view != null){
			CheckedTextView darkTextView = (CheckedTextView)view.findViewById(R.id.view_setting_theme_dark);
			if(darkTextView != null){
				darkTextView.setChecked(getMyTheme() == 1);
				darkTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new MaterialDialog.Builder(AbsHomeActivity.this)
					       .title(R.string.menu_theme_dark_confirm_title)
					       .content(R.string.menu_theme_dark_confirm_message)
					       .positiveText(R.string.menu_theme_dark_confirm_agree)
					       .negativeText(android.R.string.cancel)
					       .onPositive(new MaterialDialog.SingleButtonCallback() {
								
								@Override
								public void onClick(MaterialDialog dialogs, DialogAction which) {
									// Flips the theme: dark is set when it is not currently 1.
									// isRestartTheme is set before onRestartActivity, so the
									// coming onDestroy sees it.
									boolean set = getMyTheme() != 1;
									setMyTheme(set);
									dialogs.dismiss();
									if(dialog != null) dialog.dismiss();
									isRestartTheme = true;
									onRestartActivity();
								}
							}).show();
					}
				});
			}
			CheckedTextView pkTextView = (CheckedTextView)view.findViewById(R.id.view_setting_package_show);
			if(pkTextView != null){
				pkTextView.setChecked(GlobalState.getPackageNameShow(getApplicationContext()));
				pkTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the stored value rather than the view's check state, flips it,
						// then updates the view, the preference and all fragments in turn.
						boolean set = GlobalState.getPackageNameShow(getApplicationContext())==false;
						if(v instanceof CheckedTextView){
							((CheckedTextView) v).setChecked(set);
						}
						GlobalState.setPackageNameShow(getApplicationContext(), set);
						changePackageShow(set);
					}
				});
			}
			final TextView seekProgress = (TextView)view.findViewById(R.id.view_setting_text_size_progress);
			SeekBar seekBar = (SeekBar)view.findViewById(R.id.view_setting_text_size_seek);
			if(seekBar != null){
				// Scale is stored as a float and the bar works in tenths with an offset of 5.
				// Scale 1.2 gives px 12, a label of 120% and progress 7, and on release (7+5)/10
				// gives back 1.2. The bar spans progress 0 to 10, which is scale 0.5 to 1.5.
				int px = Math.round(10*GlobalState.getBaseTextScale(getApplicationContext()));
				if(seekProgress != null) seekProgress.setText(10*px + "%");
				seekBar.setMax(10);
				seekBar.setProgress(px-5);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						float p = ((float)seekBar.getProgress()+5)/10;
						p = Math.abs(p);
						GlobalState.setBaseTextScale(getApplicationContext(), p);
						changeTextScale(p);
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// The label uses the same offset of 5 while dragging. Progress 0 shows 50%
						// and 10 shows 150%, but nothing is saved until onStopTrackingTouch.
						progress += 5;
						if(seekProgress != null) seekProgress.setText(10*progress + "%");
					}
				});
			}
			dialog.show();
		}
	}
	/**
	 * Called after the new theme has been saved and isRestartTheme set.
	 */
	public abstract void onRestartActivity();
	@Override
	public void onRequestBackUpSetting() {
		MaterialDialog dialog;
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
			       .title(R.string.menu_backup_settings)
			       .customView(R.layout.base_backup_settings,true);
		dialog = builder.build();
		View view = dialog.getCustomView();
		if(view != null){
			CheckedTextView singleTextView = (CheckedTextView)view.findViewById(R.id.backup_setting_conf_single);
			if(singleTextView != null){
				// The single and multi toggles are two separate stored settings, chosen by the
				// false/true argument to the same GlobalState calls.
				boolean check = GlobalState.getBackupDialogShow(getApplicationContext(),false);
				singleTextView.setChecked(check);
				singleTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean set = GlobalState.getBackupDialogShow(getApplicationContext(),false) == false;
						if(v instanceof CheckedTextView){
							((CheckedTextView) v).setChecked(set);
						}
						GlobalState.setBackupDialogShow(getApplicationContext(), set, false);
					}
				});
			}
			CheckedTextView multiTextView = (CheckedTextView)view.findViewById(R.id.backup_setting_conf_multi);
			if(multiTextView != null){
				boolean check = GlobalState.getBackupDialogShow(getApplicationContext(), true);
				multiTextView.setChecked(check);
				multiTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean set = GlobalState.getBackupDialogShow(getApplicationContext(), true) == false;
						if(v instanceof CheckedTextView){
							((CheckedTextView) v).setChecked(set);
						}
						GlobalState.setBackupDialogShow(getApplicationContext(), set, true);
					}
				});
			}
			View setFileNameView = view.findViewById(R.id.backup_setting_save_apk_name);
			if(setFileNameView != null && setFileNameView instanceof CheckedTextView){
				CheckedTextView saveApkTx = (CheckedTextView)setFileNameView;
				boolean check = GlobalState.getSaveApkFileName(getApplicationContext());
				saveApkTx.setChecked(check);
				saveApkTx.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean set = GlobalState.getSaveApkFileName(getApplicationContext()) == false;
						if(v instanceof CheckedTextView){
							((CheckedTextView) v).setChecked(set);
						}
						GlobalState.setSaveApkFileName(getApplicationContext(), set);
						// After the file name setting changes, a local broadcast announces it, so
						// any receiver for that action can pick up the new value.
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_CHANGE_FILE_NAME_BACKGROUD_SERVICE"));
					}
				});
			}
			String path = GlobalState.getBackUpOutPath(getApplicationContext());
			// With no stored path, file is null. The summary then shows the missing-path text, and
			// the chooser opens at the default backup path.
			final File file = path == null ? null:new File(path);
			final TextView summary = (TextView)view.findViewById(R.id.backup_setting_change_path_summary);
			if(summary != null){
				if(file != null){
					summary.setText(getString(R.string.menu_backup_now_path,  file.getAbsoluteFile()));
				}else{
					summary.setText(getString(R.string.menu_backup_now_path_missing));
				}
				summary.setVisibility(View.VISIBLE);
			}
			
			View btView = view.findViewById(R.id.backup_setting_change_path);
			if(btView != null){
				btView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Without storage permission, the permission dialog is shown and this
						// dialog is dismissed. onRequestPermissionsResult does not reopen the
						// settings.
						if(!GlobalState.isStorageAllowed(getApplicationContext())){
							onCallPermissionDialog(false);
							dialog.dismiss();
						}else{
							// When SAFInfo.isLOLLIPOP() is true the folder comes through the SAF
							// procedure and onActivityResult. Otherwise the in-app DirChooseDialog
							// is used, answering through onFolderSelection or onFolderDismiss.
							if(SAFInfo.isLOLLIPOP()){
								showProcedureDialog();
							}else if(file == null){
								new  DirChooseDialog.Builder(AbsHomeActivity.this)
								  .chooseButton(R.string.menu_backup_choose)
								  .initialPath(GlobalState.getDefaultBackUpOutPath())
								  .tag("optional-identifier")
								  .show();
							}else{
								FileUtility.initFilePath(file);
								new  DirChooseDialog.Builder(AbsHomeActivity.this)
								  .chooseButton(R.string.menu_backup_choose)
								  .initialPath(file.getAbsolutePath())
								  .tag("optional-identifier")
								  .show();
							}
							dialog.dismiss();
						}
					}
				});
			}
			View moreView = view.findViewById(R.id.backup_setting_about_sd_card);
			if(moreView != null){
				// The SD card note only appears when SAFInfo.isLOLLIPOP() is true. This dialog is
				// closed first, and the note's OK or cancel reopens it.
				if(SAFInfo.isLOLLIPOP()){
					moreView.setVisibility(View.VISIBLE);
					moreView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							onRequestAboutSD();
						}
					});
				}else{
					moreView.setVisibility(View.GONE);
				}
			}
			View defaultView = view.findViewById(R.id.backup_setting_change_default);
			if(defaultView != null){
				defaultView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The pages are refreshed only when the reset reports true. The summary is
						// then updated from whatever path is stored, and left as it is if that
						// path is null.
						if(GlobalState.resetMyBackupPath(getApplicationContext())) refreshChangeBackupPath();
						if(summary != null){
							String str = GlobalState.getBackUpOutPath(getApplicationContext());
							if(str != null){
								summary.setText(getString(R.string.menu_backup_now_path,  str));
								summary.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
			dialog.show();
		}
	}
	/**
	 * Both OK and cancel lead back to the backup settings dialog, so the user returns to where the
	 * note was opened.
	 */
	private void onRequestAboutSD(){
	    new MaterialDialog.Builder(AbsHomeActivity.this)
	    .title(R.string.notice_about_sd_title)
	    .content(VersionSuportUtility.fromHtml(getString(R.string.notice_about_sd_message)))
	    .positiveText(android.R.string.ok)
	    .autoDismiss(true)
	    .cancelable(true)
	    .onPositive(new MaterialDialog.SingleButtonCallback() {

			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				onRequestBackUpSetting();
				dialog.dismiss();
			}
		}).cancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				onRequestBackUpSetting();
			}
		}).show();
	}
	/**
	 * Does nothing when the pager adapter is not set up.
	 */
	private void refreshChangeBackupPath(){
		final BaseNavigationAdapter adapter = getViewPagerAdapter();
		if(adapter != null){
			adapter.changeBackupPath();
		}
	}
	@Override
	public void onFolderSelection(DirChooseDialog dialog, File folder) {
		if(!SAFInfo.isLOLLIPOP()){
			SAFManager.getInstance().grantNoRemovalSAFAccess(getApplicationContext(), folder, 0);
			onRequestBackUpSetting();
			refreshChangeBackupPath();
			return;
		}
		if(SAFInfo.isExternalStorageRemovable(folder) == 0){
			SAFManager.getInstance().grantNoRemovalSAFAccess(getApplicationContext(), folder, 0);
			onRequestBackUpSetting();
			refreshChangeBackupPath();
		}
	}
	@Override
	public void onFolderDismiss() {
		onRequestBackUpSetting();
	}
	/**
	 * The positive button always requests the storage permission. When temp is true, a negative
	 * button is added that turns off the temporary permission prompt through
	 * setPermissionTempShow(false).
	 */
	protected void onCallPermissionDialog(boolean temp){
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.title(R.string.permission_dialog_title)
			.content(VersionSuportUtility.fromHtml(getString(R.string.permission_dialog_message)))
			.onPositive(new MaterialDialog.SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					requestStoragePermission();
				}
			})
			.positiveText(getString(R.string.permission_dialog_positive))
			.positiveColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_600));
		if(temp){
			builder.onNegative(new MaterialDialog.SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					GlobalState.setPermissionTempShow(getApplicationContext(), false);
				}
			})
			.negativeText(getString(R.string.permission_dialog_negative));
		}
		builder.show();
	}
	private void requestStoragePermission() {
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


	    }
        // The request runs whatever the rationale check returns. Code 1122 is the one
        // onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1122);
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 2122){
			if(resultCode == RESULT_OK){
				Uri treeUri = data.getData();
				if(treeUri != null){
					switch(SAFManager.getInstance().grantSAFAccessPermission(this, treeUri, 0,true)){
					case 0:
						Toast.makeText(getApplicationContext(), R.string.notice_saf_grant_uri_missing, Toast.LENGTH_SHORT).show();
						onRequestBackUpSetting();
						break;
					case 1:
						onRequestBackUpSetting();
						refreshChangeBackupPath();
						break;
					case 2:
						// This progress dialog stays open until one of the three
						// INTENT_GRANT_ALL_SEARCHING broadcasts reaches mBackUpReceiver and the
						// handler calls simpleProgressDismiss.
						showSimpleProgressDialog();
						break;
					}
				}else{
					Toast.makeText(getApplicationContext(), R.string.notice_saf_grant_uri_missing, Toast.LENGTH_SHORT).show();
				}
			}else{
				onRequestBackUpSetting();
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 1122:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && GlobalState.isStorageAllowed(getApplicationContext())){
				Toast.makeText(getApplicationContext(), R.string.permission_success_message, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * If the procedure hint is turned off, the SAF picker opens at once with code 2122. Otherwise
	 * a hint dialog appears: OK opens the picker, the negative button turns the hint off and then
	 * opens the picker, and cancelling returns to the backup settings. autoDismiss is false, so
	 * each button closes the dialog itself.
	 */
	private void showProcedureDialog(){
		if(SAFInfo.isLOLLIPOP()){
			if(!GlobalState.getProcedureShow(getApplicationContext())){
				if(SAFInfo.isLOLLIPOP()) SAFManager.getInstance().requestSAFAccessPermission(this, 2122);
			}else{
				new MaterialDialog.Builder(AbsHomeActivity.this)
				.title(R.string.notice_saf_procedure_title)
				.customView(R.layout.saf_hint_dialog, true)
				.positiveText(android.R.string.ok)
				.negativeText(R.string.notice_saf_procedure_non_dialog)
				.autoDismiss(false)
				.cancelable(true)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if(SAFInfo.isLOLLIPOP()) SAFManager.getInstance().requestSAFAccessPermission(AbsHomeActivity.this, 2122);
						dialog.dismiss();
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						GlobalState.setProcedureShow(getApplicationContext(), false);
						if(SAFInfo.isLOLLIPOP()) SAFManager.getInstance().requestSAFAccessPermission(AbsHomeActivity.this, 2122);
						dialog.dismiss();
					}
				}).cancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						onRequestBackUpSetting();
					}
				}).show();
			}
		}
	}
	/**
	 * Touches outside cannot cancel it, only its cancel button. The SEARCH_PROGRESS tag is how
	 * simpleProgressDismiss finds it again.
	 */
	private void showSimpleProgressDialog(){
		new SimpleProgressDialogFragment.Builder(this)
        .title(R.string.notice_saf_all_search_progress_title)
        .message(R.string.notice_saf_all_search_progress_message)
        .cancelable(false)
        .negative(android.R.string.cancel)
        .tag("SEARCH_PROGRESS")
        .show();
	}
	@Override
	public void onSimpleProgressCancelled(int requestCode, Bundle params) {
		// Cancelling the progress dialog stops the SAF directory search.
		SAFManager.getInstance().onCancelAllDirSearchLoading(true);
	}
	/**
	 * The fragment is found by its tag and its dialog dismissed. If the fragment is absent or of
	 * another type, nothing happens; the instanceof check also covers null.
	 */
	private void simpleProgressDismiss(){
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("SEARCH_PROGRESS");
		if (fragment != null && fragment instanceof SimpleProgressDialogFragment) {
			Dialog dialog = ((SimpleProgressDialogFragment)fragment).getDialog();
			if(dialog != null) dialog.dismiss();
		}
	}
	/**
	 * An inner class, so it can call the activity's package hooks. Replacement events
	 * (EXTRA_REPLACING) are skipped for all three actions. Each event is checked against the
	 * PackageManager before a hook runs: removal only if the package is really gone, change and
	 * add only if it is still installed. Any exception, such as a missing data URI, is printed and
	 * the event dropped.
	 */
	public class InstallReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                if(intent != null && intent.getAction() != null){
                        String action = intent.getAction();
                        if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
                                if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                                        try {
                                                // The scheme-specific part of a package: URI is the
                                                // package name.
                                                final String packageName = intent.getData().getSchemeSpecificPart();
                                                if(packageName != null){
                                                        if(!Utilty.hasInstallPackageAvailable(getPackageManager(), packageName)){
                                                        	finishUninstall(packageName);
                                                        }
                                                }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                }
                        }else if(action.equals(Intent.ACTION_PACKAGE_CHANGED)){
                        	if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                        		try {
                                    final String packageName = intent.getData().getSchemeSpecificPart();
                                    if(packageName != null){
                                            if(Utilty.hasInstallPackageAvailable(getPackageManager(), packageName)){
                                                    changeDetailApp(packageName);
                                            }
                                    }
                            } catch (Exception e) {
                                    e.printStackTrace();
                            }
                        	}
                        }else if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
                                if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                                        try {
                                                final String packageName = intent.getData().getSchemeSpecificPart();
                                                if(packageName != null){
                                                        if(Utilty.hasInstallPackageAvailable(getPackageManager(), packageName)){
                                                        	installPackage(packageName);
                                                        }
                                                }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                }
                        }
                }
        }
	}
}
