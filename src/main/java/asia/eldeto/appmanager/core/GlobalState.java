/*
 * Static helpers for app-wide settings. Most of them store a boolean or float in the default
 * SharedPreferences, write it with apply(), and return a fixed fallback when the context is null.
 * Backup path lookups and resets go to the SAFManager singleton. The storage-permission check
 * depends on the platform version. Defaults differ by key: the dialog and permission prompts
 * default to showing, the package-name and APK-name flags default to off, and text scale defaults
 * to 1.
 */
package asia.eldeto.appmanager.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class GlobalState {

    public static String getBackUpOutPath(Context c) {
        // The path is whatever SAFManager reports for the tree it has stored.
        return SAFManager.getInstance().getSetTreePath(c);
    }

    public static boolean resetMyBackupPath(Context context) {
        // Returns false when the context is null, without calling SAFManager. Otherwise it returns
        // SAFManager's result.
        return context != null && SAFManager.getInstance().resetAccessPermission(context, 0);
    }

    public static String getDefaultBackUpOutPath() {
        // Returns the public Downloads directory plus a fixed subfolder. The path is rebuilt on
        // every call, and nothing here creates the folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/eldeto.appmanager";
    }

    private static final String BASE_LIST_TEXTSIZE_SCALE_KEY = "BASE_LIST_TEXTSIZE_SCALE_KEY";

    public static void setBaseTextScale(Context context, float scale) {
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putFloat(BASE_LIST_TEXTSIZE_SCALE_KEY, scale);
            // apply() writes asynchronously, but getBaseTextScale reads the same default
            // preferences, so the new value is visible in memory right away.
            e.apply();
        }
    }

    public static float getBaseTextScale(Context context) {
        // A null context gives 1f, the same value as an unset key, so text is unscaled either way.
        return context == null ? 1f : PreferenceManager
                .getDefaultSharedPreferences(context)
                .getFloat(BASE_LIST_TEXTSIZE_SCALE_KEY, 1f);
    }

    private static final String PACKAGE_NAME_SHOW_KEY = "PACKAGE_NAME_SHOW_KEY";

    public static void setPackageNameShow(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(PACKAGE_NAME_SHOW_KEY, enable);
            e.apply();
        }
    }

    public static boolean getPackageNameShow(Context context) {
        return (context == null) ? false : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PACKAGE_NAME_SHOW_KEY, false);
    }

    public static void setBackupDialogShow(Context context, boolean enable, boolean multi) {
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            // The multi flag picks the key, so the single and multiple backup dialogs are turned
            // on and off separately.
            e.putBoolean(multi ? BACKUP_DIALOG_MULTIPLE_KEY : BACKUP_DIALOG_SINGLE_KEY, enable);
            e.apply();
        }
    }

    private static final String BACKUP_DIALOG_MULTIPLE_KEY = "BACKUP_DIALOG_MULTIPLE_KEY";
    private static final String BACKUP_DIALOG_SINGLE_KEY = "BACKUP_DIALOG_SINGLE_KEY";

    public static boolean getBackupDialogShow(Context context, boolean multi) {
        // An unset key reads as true, so each backup dialog shows until it is turned off. A null
        // context returns false.
        return (context == null) ? false : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(multi ? BACKUP_DIALOG_MULTIPLE_KEY : BACKUP_DIALOG_SINGLE_KEY, true);
    }

    public static void setPermissionTempShow(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(PERMISSION_TEMP_SHOW_KEY, enable);
            e.apply();
        }
    }

    private static final String PERMISSION_TEMP_SHOW_KEY = "PERMISSION_TEMP_SHOW_KEY";

    public static boolean getPermissionTempShow(Context context) {
        // Defaults to true. BaseHomeActivity.onCreate reads this flag to decide whether to offer
        // the permission dialog.
        return (context == null) ? false : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PERMISSION_TEMP_SHOW_KEY, true);
    }

    public static void setProcedureShow(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(PROCEDURE_SHOW_KEY, enable);
            e.apply();
        }
    }

    /**
     * The constant's name and its stored key string differ. Only the string is what persists in
     * preferences.
     */
    private static final String PROCEDURE_SHOW_KEY = "SAF_PRODUCE_DIALOG_SHOW_KEY";

    public static boolean getProcedureShow(Context context) {
        return (context == null) ? false : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROCEDURE_SHOW_KEY, true);
    }

    public static boolean isStorageAllowed(Context context) {
        //Getting the permission status
        // If permission is granted returns true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        return true;
    }


    public static void setSaveApkFileName(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(SAVE_APK_FILE_NAME_APP_KEY, enable);
            e.apply();
        }
    }

    private static final String SAVE_APK_FILE_NAME_APP_KEY = "SAVE_APK_FILE_NAME_APP_KEY";

    public static boolean getSaveApkFileName(Context context) {
        // Defaults to false when the key is unset or the context is null.
        return context == null ? false : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SAVE_APK_FILE_NAME_APP_KEY, false);
    }

}
