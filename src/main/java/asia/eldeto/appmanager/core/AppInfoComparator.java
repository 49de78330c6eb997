package asia.eldeto.appmanager.core;

import android.content.pm.PackageManager;

import com.eldeto.core.frame.model.AppInfo;

import java.util.Comparator;

/**
 * Base of PackageAdapter's comparators. up means ascending; for a flag, ascending puts the flagged
 * apps first. Equal keys fall back to the label where a PackageManager is given.
 */
public abstract class AppInfoComparator implements Comparator<AppInfo> {

    protected int installCompare(AppInfo lhs, AppInfo rhs, boolean up, PackageManager pm) {
        return order(compareLong(lhs.install, rhs.install), lhs, rhs, up, pm);
    }

    protected int sizeCompare(AppInfo lhs, AppInfo rhs, boolean up, PackageManager pm) {
        return order(compareLong(lhs.size, rhs.size), lhs, rhs, up, pm);
    }

    protected int updateCompare(AppInfo lhs, AppInfo rhs, boolean up, PackageManager pm) {
        return order(compareLong(lhs.update, rhs.update), lhs, rhs, up, pm);
    }

    protected int nameCompare(AppInfo lhs, AppInfo rhs, boolean up, PackageManager pm) {
        return order(0, lhs, rhs, up, pm);
    }

    /**
     * The flagged apps are the system apps that can't be disabled, as PackageAdapter flags them.
     */
    protected int notDisableCompare(AppInfo lhs, AppInfo rhs, boolean up, PackageManager pm) {
        return order(compareFlag(!lhs.user && !lhs.disablable, !rhs.user && !rhs.disablable), lhs, rhs, up, pm);
    }

    protected int checkCompare(AppInfo lhs, AppInfo rhs, boolean up) {
        int result = compareFlag(lhs.check, rhs.check);
        return up ? result : -result;
    }

    private static int order(int result, AppInfo lhs, AppInfo rhs, boolean up, PackageManager pm) {
        if (result == 0) {
            result = lhs.getName(pm).compareToIgnoreCase(rhs.getName(pm));
        }
        return up ? result : -result;
    }

    private static int compareLong(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    private static int compareFlag(boolean lhs, boolean rhs) {
        return lhs == rhs ? 0 : (lhs ? -1 : 1);
    }
}
