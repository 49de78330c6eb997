package android.setting.myutil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells whether the system lets a package be disabled: the package "android", a package signed
 * with the platform's signature (that of "android") and a home launcher can't be; any other can.
 */
public class Disablable {

    private final PackageManager mPackageManager;

    private final Set<String> mHomePackages = new HashSet<String>();

    private Disablable(Context context) {
        mPackageManager = context.getPackageManager();
        // The launchers are read once per instance, when it is made.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = mPackageManager.queryIntentActivities(home, 0);
        if (list != null) {
            for (ResolveInfo info : list) {
                if (info.activityInfo != null) {
                    mHomePackages.add(info.activityInfo.packageName);
                }
            }
        }
    }

    /**
     * A new instance each call, so a launcher installed since is seen.
     */
    public static Disablable getInstance(Context context) {
        return new Disablable(context);
    }

    public boolean isDisablable(String packageName) {
        if (packageName == null || "android".equals(packageName)) {
            return false;
        }
        if (mHomePackages.contains(packageName)) {
            return false;
        }
        return mPackageManager.checkSignatures("android", packageName) != PackageManager.SIGNATURE_MATCH;
    }
}
