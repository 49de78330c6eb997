/*
 * Static helpers around PackageManager and intents. Most intent builders come in pairs: one
 * overload only builds the intent, and the PackageManager overload returns it only when
 * hasIntentAvailable finds an activity for it, otherwise null, so callers can test for null before
 * calling startActivity. Other helpers build intents for settings, uninstall, the store, sending
 * text or files, and home shortcuts. They also read package icons, labels, info, the installed
 * package list and APK file size. Lookup failures are caught and become null, false or an empty
 * string instead of an exception.
 */
package com.eldeto.core.frame.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.List;

public class Utilty {

    /**
     * True only when queryIntentActivities returns at least one match. A null intent and any
     * exception from the query both give false.
     */
    public static boolean hasIntentAvailable(PackageManager manager, Intent intent) {
        boolean result = false;
        if (intent != null) {
            try {
                List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
                if (list.size() > 0) {
                    result = true;
                }
            } catch (ActivityNotFoundException e) {
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static boolean hasIntentPackageAvailable(Context context, String packageName) {
        return hasIntentPackageAvailable(context.getPackageManager(), packageName);
    }

    public static boolean hasIntentPackageAvailable(PackageManager manager, String packageName) {
        // A package with no launchable activity has no launch intent, so the result is false
        // before any resolve check is made.
        Intent in = manager.getLaunchIntentForPackage(packageName);
        if (in != null) {
            return hasIntentAvailable(manager, in);
        }
        return false;
    }

    /**
     * Checks installation alone: whether the package can be launched is not considered, unlike
     * hasIntentPackageAvailable.
     */
    public static boolean hasInstallPackageAvailable(PackageManager manager, String packageName) {
        boolean result = false;
        try {
            // throws when the package is not installed
            manager.getApplicationInfo(
                    packageName,
                    0
            );
            result = true;
        } catch (NameNotFoundException e) {
        } catch (Exception e) {
        }
        return result;
    }

    /*
     * create android settings/details intent
     */
    public static Intent createIntentForAndroidSettingsDETAILS(String packageName) {
        Intent in;
        // From API 9 up, the standard app details settings action is used with a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        } else {
            // older settings app: open InstalledAppDetails directly
            in = new Intent(Intent.ACTION_VIEW);
            in.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            // API 8 uses a different extra key for the package
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
                in.putExtra("pkg", packageName);
            } else {
                in.putExtra("com.android.settings.ApplicationPkgName",
                        packageName);
            }
        }

        return in;
    }

    /**
     * Null when no settings activity on the device handles the built intent.
     */
    public static Intent createIntentForAndroidSettingsDETAILS(PackageManager manager, String packageName) {
        Intent in = createIntentForAndroidSettingsDETAILS(packageName);
        if (in != null) {
            if (!hasIntentAvailable(manager, in)) {
                in = null;
            }
        }
        return in;
    }

    public static Intent createIntentForPackageUninstall(String packageName) {
        // The package name goes in as the scheme-specific part of a package URI, with no fragment.
        return new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
    }

    public static Intent createIntentForPackageUninstall(PackageManager manager, String packageName) {
        Intent in = createIntentForPackageUninstall(packageName);
        if (in != null) {
            if (!hasIntentAvailable(manager, in)) {
                in = null;
            }
        }
        return in;
    }

    public static Intent createIntentForPackageGooglePlay(String packageName) {
        // Uses the market scheme, so this resolves only if a store app handles it. The browser
        // variant below uses an http URL instead.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    public static Intent createIntentForPackageGooglePlay(PackageManager manager, String packageName) {
        Intent in = createIntentForPackageGooglePlay(packageName);
        if (in != null) {
            if (!hasIntentAvailable(manager, in)) {
                in = null;
            }
        }
        return in;
    }

    /**
     * Private, so outside callers get the checked overload. It is null only when the package name
     * is null.
     */
    private static Intent createIntentForPackageGooglePlayBrowser(String packageName) {
        Intent intent = null;

        String packageURIString = createGooglePlayUrlForPackage(packageName);

        if (packageURIString != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageURIString));
        }

        return intent;
    }

    public static Intent createIntentForPackageGooglePlayBrowser(PackageManager manager, String packageName) {
        Intent in = createIntentForPackageGooglePlayBrowser(packageName);
        if (in != null) {
            if (!hasIntentAvailable(manager, in)) {
                in = null;
            }
        }
        return in;
    }

    /**
     * Appends the package name unencoded as the id query parameter of the store's web page. A null
     * name gives null.
     */
    public static String createGooglePlayUrlForPackage(String packageName) {
        String packageURIString = null;

        if (packageName != null) {
            packageURIString = "http://play.google.com/store/apps/details?id=" + packageName;
        }
        return packageURIString;
    }

    /*
     * create android sendto message intent
     */
    public static Intent createIntentForSendToMessage(String mailUrl, String subject, String text) {
        // mailUrl becomes the intent data, so it should carry the mailto scheme and recipient that
        // a mail app resolves. Subject and text go in as extras.
        Intent result = new Intent();

        result.setAction(Intent.ACTION_SENDTO);
        result.setData(Uri.parse(mailUrl));
        result.putExtra(Intent.EXTRA_SUBJECT, subject);
        result.putExtra(Intent.EXTRA_TEXT, text);

        return result;
    }

    public static Intent createIntentForSendMessage(String subject, String text) {
        Intent result = new Intent();
        result.setAction(Intent.ACTION_SEND);
        result.putExtra(Intent.EXTRA_SUBJECT, subject);
        result.putExtra(Intent.EXTRA_TEXT, text);
        // The text/plain type lets any app that accepts shared text answer the send.
        result.setType("text/plain");
        return result;
    }

    public static Intent createIntentForSendMessage(String subject, String text, File sendFile) {
        Intent result = createIntentForSendMessage(subject, text);
        if (result != null) {
            // Adds the file as a file URI stream while keeping the plain text type from the
            // overload above.
            result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendFile));
        }
        return result;
    }

    public static Intent createIntentForOpenApp(PackageManager manager, String packageName) {
        Intent in = null;

        if (manager != null) {
            in = manager.getLaunchIntentForPackage(packageName);
            if (in != null) {
                if (!hasIntentAvailable(manager, in)) {
                    in = null;
                }
            }
        }
        return in;
    }

    public static Intent createIntentForHomeShortcut(Context context, String shortcutName, Bitmap icon_bitmap, Intent shortcutIntent) {
        Intent shortcut = null;

        try {
            shortcut = new Intent();
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                    shortcutIntent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    shortcutName);

            if (icon_bitmap != null)
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon_bitmap);
            else {
                // With no bitmap given, this app's own icon is used. A null icon, or one that is
                // not a BitmapDrawable, throws here and the catch below turns the whole result
                // into null.
                final BitmapDrawable bd = (BitmapDrawable) getPackageIcon(context, context.getPackageName());
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                        bd.getBitmap());
            }

            // The action is the launcher's shortcut install broadcast, so the caller sends this
            // intent as a broadcast rather than starting an activity.
            shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        } catch (Exception e) {
            shortcut = null;
        }

        return shortcut;
    }

    public static Drawable getPackageIcon(Context context, String packageName) {
        return getPackageIcon(context.getPackageManager(), packageName);
    }

    public static Drawable getPackageIcon(PackageManager manager, String packageName) {
        Drawable result = null;
        try {
            if (manager != null) {
                // Null when the manager is null, the package is missing or the icon lookup throws.
                result = manager.getApplicationIcon(manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
            }

        } catch (NameNotFoundException e) {
        } catch (Exception e) {
        }

        return result;
    }

    public static String getPackageLabel(PackageManager manager, String packageName) {
        // Starts as an empty string, so a missing package, a null manager or a label that is not a
        // String all return "" rather than null.
        String result = "";
        try {
            if (manager != null) {
                result = (String) manager.getApplicationLabel(manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
            }
        } catch (NameNotFoundException e) {
        } catch (Exception e) {
        }

        return result;
    }

    public static PackageInfo getPackageInfo(PackageManager manager, String packageName) {
        PackageInfo result = null;
        try {
            if (manager != null) {
                // Only NameNotFoundException is caught here. A missing package or a null manager
                // gives null.
                result = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            }

        } catch (NameNotFoundException e) {
        }
        return result;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        return getPackageInfo(context.getPackageManager(), packageName);
    }

    public static boolean isPackageForUserInstall(int flags) {
        // True only when the system bit is clear.
        return (flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM;
    }

    public static List<PackageInfo> getAllApp(Context context) {
        return getAllApp(context.getPackageManager(), PackageManager.GET_META_DATA);
    }

    public static List<PackageInfo> getAllApp(PackageManager manager, int flag) {
        if (manager != null) {
            // Returns null only for a null manager. Otherwise the list comes straight from
            // getInstalledPackages with the given flags.
            return manager.getInstalledPackages(flag);
        }
        return null;
    }

    public static long getPackageSize(PackageInfo info) {
        // Size in bytes of the package's public APK file. File.length gives 0 when that file does
        // not exist or cannot be read.
        return new File(info.applicationInfo.publicSourceDir).length();
    }
}
