/*
 * Small working replacement for Google's APK expansion zip library, which no package registry
 * serves: finds the app's expansion files in external storage's Android/obb/<package>/.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb and, when there is one, the patch file, whose entries
     * come first. Returns null when neither file exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        // Unlike Google's library, versions of zero or less are looked up too.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<File> files = new ArrayList<File>();
        for (String name : new String[]{"patch." + patchVersion, "main." + mainVersion}) {
            File file = new File(obbDir, name + "." + packageName + ".obb");
            if (file.isFile()) {
                files.add(file);
            }
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
