/*
 * Small working replacement for Google's APK expansion zip library, which no package registry
 * serves: the entries of one or more expansion zip files, the first file holding a path winning.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            zipFiles.add(new ZipFile(file));
        }
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zipFile : zipFiles) {
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        // A missing path throws here, where Google's library returns null.
        throw new FileNotFoundException(assetPath + " is in no expansion file");
    }
}
