/*
 * Copies the APK archives of a queue of installed packages into a storage-access-framework folder
 * on a background AsyncTask, and reports progress either by local broadcasts, when the subclass
 * says its home activity is up, or by a foreground notification. onStartCommand appends the "pks"
 * extra to a synchronized list and starts the task once. update() lets callers join a running
 * queue, and hasQueued closes the queue when the loop runs dry so a late addition gets false
 * rather than being skipped. The static instance, set in onCreate and cleared in onDestroy, backs
 * the static stop, update and check helpers. Subclasses supply the home-activity check, plus the
 * result intent and task stack used by the finish notification.
 */
package asia.eldeto.appmanager.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.storage.SAFInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseBackUpService extends Service {

	/**
	 * Queue of package names, created in onStartCommand as a synchronized list. Its own monitor is
	 * the lock shared by hasQueued and update. onDestroy clears and nulls it, which makes update
	 * and checkNowPackageBackUp return false.
	 */
	private List<String> apk;
	// Set under apk's lock once the run has passed its last package; update() then queues none.
	private boolean queueClosed;
	/**
	 * Read once in onCreate. While it is null the task copies nothing and goes straight to
	 * onPostExecute.
	 */
	private String outPath = null;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private ApkBackUpTask mApkBackUpTask;
	/**
	 * The same id is used by startForeground, notify and cancel, so every update replaces one
	 * notification.
	 */
	private int mNotificationId = 1;
	/**
	 * True from onCreate until onDestroy and exposed through the static starting().
	 */
	public boolean starting;

	/**
	 * Runs the copy loop on a worker thread. Then onPostExecute or onCancelled reports the outcome
	 * and calls stopSelf.
	 */
	class ApkBackUpTask extends AsyncTask<Void, Void, Boolean>{

		/**
		 * InStarted is set in onPreExecute and tells stop and onDestroy whether to cancel the task
		 * or just stop the service. InNotice records whether this task currently shows the
		 * notification.
		 */
		public boolean InStarted = false;
		public boolean InEnded = false;
		public boolean InNotice = false;
		private final Object objLock = new Object();
		private Context context;
		private final PackageManager mPackageManager;
		private final LocalBroadcastManager lm;
		private Set<String> failed = null;
		
		ApkBackUpTask(Context context) {
			this.context = context;
			lm = LocalBroadcastManager.getInstance(context);
			mPackageManager = getPackageManager();
		}
		@Override
		protected void onPreExecute() {
			InStarted = true;
		}
		
		/**
		 * Builds the output name from either the app label or the package name, plus the version.
		 * A null pk falls back to pi.packageName. Label naming needs both isName and a
		 * PackageManager. A null pi, or any exception such as the label cast failing, falls back
		 * to the source file's own name.
		 */
		String createAPKSaveFileName(PackageManager packageManager, PackageInfo pi, File src, String pk, boolean isName){
			if(pi != null){
				try {
					if(pk != null) {
						if(isName){
							if(packageManager != null){
								return createAPKSaveFileNameForAppName(packageManager, pk, pi);
							}
							else {
								return createAPKSaveFileNameForPk(pk, pi);
							}
						}
						else {
							return createAPKSaveFileNameForPk(pk, pi);
						}
					}
					else {
						if(isName){
							if(packageManager != null){
								return createAPKSaveFileNameForAppName(packageManager, pi.packageName, pi);
							}
							else {
								return createAPKSaveFileNameForPk(pi.packageName, pi);
							}
						}
						else {
							return createAPKSaveFileNameForPk(pi.packageName, pi);
						}
					}
				}
				catch (Exception e) {
				}
			}
			return src.getName();
		}

		private String createAPKSaveFileNameForAppName(
				PackageManager packageManager, String pk, PackageInfo pi) {
			String label = (String) packageManager
					.getApplicationLabel(pi.applicationInfo);
			String fileName;
			if (label != null) {
				// Replaces \ / : * ? " < > | with underscores. For example, label "A/B" with
				// versionName "1.2" gives "A_B_1.2.apk".
				String regex = "[\\/:*?\"<>|]";
				String appName = label.replaceAll(regex, "_");
				fileName = (pi.versionName != null ? appName + "_" + pi.versionName
						+ ".apk" : appName + "_"
						+ Integer.toString(pi.versionCode) + ".apk");
			} else {
				fileName = createAPKSaveFileNameForPk(pk, pi);
			}
			return fileName;
		}

		/**
		 * Falls back to versionCode when versionName is null. For example, "com.example.app" with
		 * versionCode 5 gives "com.example.app_5.apk".
		 */
		private String createAPKSaveFileNameForPk(String pk, PackageInfo pi) {
			return (pi.versionName != null ? pk + "_" + pi.versionName
					+ ".apk" : pk + "_"
					+ Integer.toString(pi.versionCode) + ".apk");
		}
		/**
		 * failed is created on the first failure and stays null when every copy succeeds. As a set
		 * it holds each failed package once.
		 */
		private void addFailed(String pk) {
			if(failed == null) failed = new HashSet<String>();
			failed.add(pk);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// The loop reads apk's size on every pass under apk's lock, so packages that update()
			// appends while a run is in progress are backed up in the same run. objLock is held for
			// the whole run.
			synchronized (objLock) {
				if (outPath == null || context == null) {
					return false;
				}
				// i indexes apk directly, so entries appended during the run are reached by the
				// same loop.
				for (int i = 0; hasQueued(i); i++) {
					// Cancellation is checked only between packages, so a copy already in progress
					// finishes first.
					if (isCancelled()) {
						return false;
					}
					getSaveFileAppName(context);
					SAFInfo fi = SAFManager.getInstance().createSAFInfo(context);
					
					// Broadcast path: progress counts this package (i + 1), and a notification
					// left over from an earlier background pass is dropped.
					if (isHomeActivityStarting() && lm != null) {
						Intent intent = new Intent("ACTION_BACKUP_UPDATE_UNINSTALL");
						intent.putExtra("progress", i + 1);
						intent.putExtra("max", apk.size());
						lm.sendBroadcast(intent);
						if (InNotice) {
							try {
								stopForeground(true);
							} catch (Exception e) {
							}
							InNotice = false;
						}
					} else {
						// Notification path: tapping it sends the stop action to
						// mStopBackUpReceiver. The bar shows i, the number of packages already
						// done.
						Intent intent = new Intent(ACTION_STOP_BACKGROUD_SERVICE);
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(pendingIntent);
						mBuilder.setProgress(apk.size(), i, false);
						startForeground(mNotificationId, mBuilder.build());
						InNotice = true;
					}

					try {
						String pk = apk.get(i);
						PackageInfo pi = Utilty.getPackageInfo(mPackageManager, pk);
						// A package that is gone or whose archive can't be read is skipped and listed
						// as failed in the finish report.
						if (pi == null) {
							addFailed(pk);
							continue;
						}
						String sPath = pi.applicationInfo.sourceDir;
						if (sPath == null) {
							addFailed(pk);
							continue;
						}
						File inFile = new File(sPath);
						if (!inFile.exists()
								|| !inFile.canRead()) {
							addFailed(pk);
							continue;
						}
						// Reads the cached setting each pass, so a reset by mExtraReceiver takes
						// effect from the next package.
						boolean isAppName = getSaveFileAppName(context);
						
						String fName = createAPKSaveFileName(getPackageManager(), pi, inFile, pk, isAppName);

						BufferedInputStream inStream = null;
						try {
							inStream = new BufferedInputStream(
									new FileInputStream(inFile));
							DocumentFile df = fi.getDocumentFileFromTree(context);
							
							if(df != null){
								if(!fi.createFile(context, inStream, df, fName, "apk", true)){
									addFailed(apk.get(i));
								}
							}
							else {
								addFailed(apk.get(i));
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							addFailed(apk.get(i));
						} finally {
							if (inStream != null)
								try {
									inStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						addFailed(apk.get(i));
						continue;
					}
				}
				
				// Sends a full bar (size of size) and holds it for a second before onPostExecute
				// sends the finish broadcast.
				if (isHomeActivityStarting() && lm != null) {
					Intent intent = new Intent("ACTION_BACKUP_UPDATE_UNINSTALL");
					intent.putExtra("progress", apk.size());
					intent.putExtra("max", apk.size());
					lm.sendBroadcast(intent);
					if (InNotice) {
						try {
							stopForeground(true);
						} catch (Exception e) {
						}
						InNotice = false;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Leaves foreground but posts the same id as an ordinary notification at full
					// progress. It therefore stays visible for onPostExecute to rewrite as the
					// completion message.
					stopForeground(true);
					Intent intent = new Intent(ACTION_STOP_BACKGROUD_SERVICE);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(pendingIntent);
					mBuilder.setProgress(apk.size(), apk.size(), false);
					mNotifyManager.notify(mNotificationId, mBuilder.build());
					InNotice = true;
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (isHomeActivityStarting() && lm != null) {
				if(failed != null && failed.size() > 0){
					Intent intent = new Intent("ACTION_BACKUP_FINISH_UNINSTALL");
					intent.putExtra("max", apk.size());
					intent.putExtra("error",  failed.toArray(new String[failed.size()]));
					lm.sendBroadcast(intent);
				}
				else {
					Intent intent = new Intent("ACTION_BACKUP_FINISH_UNINSTALL");
					intent.putExtra("max", apk.size());
					lm.sendBroadcast(intent);
				}
				if (InNotice) {
					mNotifyManager.cancel(mNotificationId);
					InNotice = false;
				}
			} else {
				mBuilder.setTicker(getString(R.string.notice_backup_bar_complete));
				mBuilder.setContentTitle(getString(R.string.notice_backup_bar_complete));
				mBuilder.setProgress(0, 0, false);
				
				Intent resultIntent = getResultIntent(context);
				if(resultIntent != null){
					resultIntent.putExtra("apkresult", true);
				}
				
				if(failed != null && failed.size() > 0){
					int failedCount = failed.size();
					mBuilder.setContentText(getString(R.string.notice_backup_bar_failed_message, failedCount));
					if(resultIntent != null){
						resultIntent.putExtra("error", failed.toArray(new String[failed.size()]));
					}
					mBuilder.setSmallIcon(R.drawable.ic_warning_white_24dp);
				}
				else {
					mBuilder.setContentText(getString(R.string.notice_backup_bar_complete_message, apk.size()));
				}
				if (resultIntent != null) {
					TaskStackBuilder stackBuilder = createTaskStackBuilder(context, resultIntent);
					if(stackBuilder != null){
						PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(2,
								PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
					}
					
				}
				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(mNotificationId, mBuilder.build());
			}
			InEnded = true;
			stopSelf();
		}
		@Override
		protected void onCancelled() {
			if (isHomeActivityStarting() && lm != null) {
				Intent intent = new Intent("ACTION_BACKUP_CHANCEL_UNINSTALL");
				lm.sendBroadcast(intent);
				if (InNotice) {
					mNotifyManager.cancel(mNotificationId);
					InNotice = false;
				}
			} else {
				if (InNotice) {
					mNotifyManager.cancel(mNotificationId);
					InNotice = false;
				}
			}
			Toast.makeText(context, getString(R.string.notice_backup_chancel), Toast.LENGTH_SHORT).show();
			stopSelf();
		}
		
		public void purge(){
			// cancel(true) may interrupt the worker. The loop also stops at its next isCancelled
			// check.
			cancel(true);
		}
	}

	/**
	 * Set in onCreate and cleared in onDestroy. The static helpers treat null as no running
	 * service.
	 */
	public static BaseBackUpService instance = null;
	
	// -1: not loaded yet, 1: name files by app label, 0: by package name
	private int saveFileAppName = -1;

	/**
	 * The setting is loaded once and cached until mExtraReceiver resets it to -1. A null context
	 * falls back to the application context.
	 */
	private boolean getSaveFileAppName(Context context){
		if(saveFileAppName == -1){
			if(context == null){
				context = getApplicationContext();
			}
			saveFileAppName = GlobalState.getSaveApkFileName(context) ? 1 : 0;
		}
		return (saveFileAppName == 1) ? true : false;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		starting = true;
		outPath = GlobalState.getBackUpOutPath(getApplicationContext());
		registerReceiver(mStopBackUpReceiver, new IntentFilter(
				ACTION_STOP_BACKGROUD_SERVICE));
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mExtraReceiver,
						new IntentFilter("ACTION_CHANGE_FILE_NAME_BACKGROUD_SERVICE"));
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The platform can deliver a null intent when it restarts the service; that case adds
		// nothing.
		if (intent != null) {
			ArrayList<String> pks = intent
					.getStringArrayListExtra("pks");
			// A missing "pks" list stops the service, cancelling a task that has already started.
			if (pks == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_no_file),
						Toast.LENGTH_SHORT).show();
				stop();
				return super.onStartCommand(intent, flags, startId);
			}
			if (apk == null) {
				apk = Collections.synchronizedList(new ArrayList<String>());
			}
			// Appends without removing duplicates. Only update() filters out packages already
			// queued.
			apk.addAll(pks);
			
			// The builder is recreated on each start command, so the task's later setProgress
			// calls go to the newest one.
			mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(getApplicationContext());
			mBuilder.setContentTitle(getString(R.string.notice_backup_bar_progress_title))
					.setContentText(getString(R.string.notice_backup_bar_progress))
					.setSmallIcon(R.drawable.ic_insert_drive_apk_file_24dp);
			
			// The first start runs the task on the default serial executor. Later starts only run
			// it if it has not started yet. A running task reaches the new entries through its
			// loop.
			if (mApkBackUpTask == null) {
				mApkBackUpTask = new ApkBackUpTask(getApplicationContext());
				mApkBackUpTask.execute();
			}
			else {
				if(!mApkBackUpTask.InStarted){
					mApkBackUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	public abstract boolean isHomeActivityStarting();
	
	public abstract Intent getResultIntent(Context context);
	public abstract TaskStackBuilder createTaskStackBuilder(Context context, Intent intent);
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mStopBackUpReceiver);
		} catch (Exception e) {
		}
		try {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(mExtraReceiver);
		} catch (Exception e) {
		}
		// A started task is cancelled. Its onCancelled then calls stopSelf again after the service
		// has already been destroyed.
		if (mApkBackUpTask != null) {
			if((mApkBackUpTask.InStarted)){
				mApkBackUpTask.purge();
			}
			mApkBackUpTask = null;
		}
		if (apk != null){
			apk.clear();
			apk = null;
		}
		starting = false;
		instance = null;
		
		// When the subclass returns a positive delay, the process is killed after that delay
		// unless the home activity has come up in the meantime. The default of 0 disables this.
		int delay = isFinishedKillDelay();
		if(delay > 0){
			if(!isHomeActivityStarting()){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(!isHomeActivityStarting()){
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				}, delay);
			}
		}
	}
	
	public int isFinishedKillDelay(){
		return 0;
	}
	/**
	 * True for any package still in the queue, including ones this run has already copied.
	 */
	public static boolean checkNowPackageBackUp(String pk){
		if(instance != null && instance.apk != null && pk != null){
			return instance.apk.indexOf(pk) >= 0;
		}
		else return false;
	}
	
	/**
	 * A started task is cancelled and its onCancelled stops the service. Otherwise the service
	 * stops directly.
	 */
	public static void stop(){
		if(instance != null){
			if (instance.mApkBackUpTask != null) {
				if(instance.mApkBackUpTask.InStarted){
					instance.mApkBackUpTask.purge();
				}
				else {
					instance.stopSelf();
				}
			}
			else {
				instance.stopSelf();
			}
		}
	}
	
	/**
	 * Whether the run has a package at index i. Once it has none, the queue is closed under apk's
	 * lock, so update() can no longer append a package that the run would miss.
	 */
	private boolean hasQueued(int i){
		synchronized (apk) {
			queueClosed = i >= apk.size();
			return !queueClosed;
		}
	}
	
	public static boolean starting(){
		return instance != null ? instance.starting : false;
	}
	
	private final String ACTION_STOP_BACKGROUD_SERVICE = "ACTION_STOP_BACKGROUD_SERVICE";
	
	/**
	 * Removes from inPks, in place, the packages already queued and appends the rest. Iterating
	 * backwards keeps unvisited indices valid while removing. Returns false and stops the service
	 * when there is no running queue to join. Once the run has passed its last package it returns
	 * false and stops nothing, so the caller starts a new run.
	 */
	public static boolean update(ArrayList<String> inPks){
		boolean result = false;
		if(instance != null){
			if(instance.apk != null){
				List<String> apk = instance.apk;
				synchronized (apk) {
					if(instance.queueClosed) return false;
					// For example, inPks [a, b] with queue [a] leaves inPks as [b], and b is
					// appended.
					for(int i = inPks.size() -1; i >= 0; i--){
						if(apk.indexOf(inPks.get(i)) != -1){
							inPks.remove(i);
						}
					}
					if(inPks.size() > 0){
						instance.apk.addAll(inPks);
					}
					result = true;
				}
			}
			else {
				stop();
			}
		}
		else {
			stop();
		}
		return result;
	}
	
	/**
	 * Any broadcast with this action clears the cached naming choice.
	 */
	private BroadcastReceiver mExtraReceiver= new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null
						&& action.equals("ACTION_CHANGE_FILE_NAME_BACKGROUD_SERVICE")) {
					saveFileAppName = -1;
				}
			}
		}
	};
	/**
	 * Receives the broadcast sent by tapping the progress notification and stops the run.
	 */
	private BroadcastReceiver mStopBackUpReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null
						&& action.equals(ACTION_STOP_BACKGROUD_SERVICE)) {
					stop();
				}
			}
		}
	};
}
