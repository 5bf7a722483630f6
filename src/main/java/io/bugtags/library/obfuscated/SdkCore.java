/*
 * init creates the issues folder under the app's private files directory and keeps its absolute
 * path; getStorage returns null until init has run.
 */
package io.bugtags.library.obfuscated;

import android.content.Context;

import java.io.File;

/**
 * Owns the storage folder: one sub-folder per stored issue and nothing else.
 */
public class SdkCore {
    private static String storage;

    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), "bugtags/issues");
        dir.mkdirs();
        storage = dir.getAbsolutePath();
    }

    public static String getStorage() {
        return storage;
    }
}
