/*
 * Makes sure a directory path exists, creating missing parents, and reports success.
 */
package com.eldeto.core.frame.app;

import java.io.File;

public class FileUtility {

    public static boolean initFilePath(File filePath) {
        if (!filePath.exists()) {
            return filePath.mkdirs();
        }

        return true;
    }
}
