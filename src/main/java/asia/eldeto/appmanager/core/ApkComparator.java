package asia.eldeto.appmanager.core;

import android.content.Context;

import com.eldeto.core.frame.model.Apk;

import java.util.Comparator;

/**
 * Base of ApkAdapter's comparators. up means ascending; for the checked and removable keys it
 * puts the checked or removable files first.
 */
public abstract class ApkComparator implements Comparator<Apk> {

    public int createCompare(Apk lhs, Apk rhs, boolean up) {
        return direction(compareLong(lhs.update, rhs.update), up);
    }

    /**
     * A file that could not be read has no name and sorts as an empty one.
     */
    public int nameCompare(Apk lhs, Apk rhs, boolean up) {
        String l = lhs.name == null ? "" : lhs.name;
        String r = rhs.name == null ? "" : rhs.name;
        return direction(l.compareToIgnoreCase(r), up);
    }

    public int sizeCompare(Apk lhs, Apk rhs, boolean up) {
        return direction(compareLong(lhs.size, rhs.size), up);
    }

    public int checkCompare(Apk lhs, Apk rhs, boolean up) {
        return direction((lhs.check ? 0 : 1) - (rhs.check ? 0 : 1), up);
    }

    /**
     * Removable files inside the granted tree come first, then removable ones outside it, then the
     * rest.
     */
    public int removalComparator(Apk lhs, Apk rhs, boolean up, Context context) {
        return direction(removalRank(lhs, context) - removalRank(rhs, context), up);
    }

    private int removalRank(Apk apk, Context context) {
        if (!apk.removal) return 2;
        return apk.isRemovalTree(context) ? 0 : 1;
    }

    private int compareLong(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    private int direction(int result, boolean up) {
        return up ? result : -result;
    }
}
