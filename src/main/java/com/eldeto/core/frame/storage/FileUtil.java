package com.eldeto.core.frame.storage;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class FileUtil {

    /**
     * Root folders of the removable volumes. Context.getExternalFilesDirs lists the primary
     * storage first and then one app folder per secondary volume; each of those is cut back at
     * "/Android/data" to its volume's root. Empty before KitKat, where the call does not exist.
     */
    public static ArrayList<String> getExtSdCardPaths(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = context.getExternalFilesDirs(null);
            for (int i = 1; i < dirs.length; i++) {
                // An entry is null while its volume is not mounted.
                if (dirs[i] != null) {
                    String path = dirs[i].getAbsolutePath();
                    int index = path.lastIndexOf("/Android/data");
                    if (index > 0) {
                        paths.add(path.substring(0, index));
                    }
                }
            }
        }
        return paths;
    }
}
