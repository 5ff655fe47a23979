/*
 * Deletes a file or a whole directory tree and reports whether the top-level item was removed.
 */
package com.valmetra.utils;

import java.io.File;

public class FileUtils {

    /**
     * Blank paths and paths that do not exist return true. For a directory, child files are
     * deleted and subdirectories are handled recursively, with their results ignored; only the
     * final delete of the directory itself decides the return value.
     */
    public static boolean deleteRecursively(String path) {
        if (!StringUtils.isBlank(path)) {
            File file = new File(path);
            if (file.exists()) {
                if (file.isFile()) {
                    return file.delete();
                } else if (file.isDirectory()) {
                    for (File child : file.listFiles()) {
                        if (child.isFile()) {
                            child.delete();
                        } else if (child.isDirectory()){
                            deleteRecursively(child.getAbsolutePath());
                        }
                    }
                    return file.delete();
                } else {
                    return false;
                }
            }
        }
        return true;
    }

}
