/*
 * Copies files out of the APK's assets into the app's files directory, or to a given path, walking
 * asset folders recursively. The two public methods use the current Unity activity, run the
 * recursive copyAssets, and turn any exception into a false result, so files copied before a
 * failure stay on disk. copyAssets tells folders from files with isDirectory, recurses into each
 * listed entry, and passes each file to copySingleAsset. copySingleAsset works out the target path
 * and hands the byte copy to copyFile. createDirectoryTree builds missing parent folders, but only
 * along paths that contain the package name.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.res.AssetManager;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();

    /**
     * Copies all assets and files of given relative path to internal storage.
     * @param assetPath Relative path to {@code assets/}
     */
    public static Boolean copyAssetToInternalStorage(String assetPath) {
        // Any exception from the copy, including an empty asset folder, ends as false with only a
        // log line, and the cause is not returned.
        Boolean success = false;
        Logging.log(TAG, String.format("copyAssetToInternalStorage(%s)", assetPath));

        try {
            copyAssets(assetPath, UnityPlayer.currentActivity);
            success = true;
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
        }
        return success;
    }

    /**
     * Copies the asset at assetPath to the file path destination.
     */
    public static Boolean copyAssetToDestination(String assetPath, String destination) {
        Boolean success = false;
        Logging.log(TAG, String.format("copyAssetToDestination(%s, %s)", assetPath, destination));

        try {
            copyAssets(assetPath, UnityPlayer.currentActivity, destination);
            success = true;
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
        }
        return success;
    }

    /**
     * forced decides whether an existing file at the target path is deleted and copied again or
     * kept as is. A non-null destination replaces the computed target path entirely.
     */
    private static boolean copySingleAsset(String filename, boolean forced, Activity activity, String destination) {
        String applicationDataPath = activity.getFilesDir().getAbsolutePath();
        // Ensures a single leading separator, so for "data/a.txt" the join below gives the files
        // directory plus "/data/a.txt".
        String relativePath = filename.startsWith(File.separator) ? filename : File.separator + filename;

        String destFolder = applicationDataPath + relativePath;
        if (destination != null) {
            destFolder = destination;
        }
        Logging.log(TAG, "copySingleAssets. destFolder: " + destFolder + ", fileName: " + relativePath + ", destFolder: "+destFolder);

        File assetFile = new File(destFolder);

        if (assetFile.exists()) { // File already exists.
            // copyAssets always passes true, so an existing file is deleted and written again
            // rather than kept.
            if (forced) {
                assetFile.delete();
                // Will fall through and copy the file.
            } else {
                Logging.log(TAG, "File already exists, returning true");
                return true;
            }
        }

        // File copy will be done with streams
        boolean result = copyFile(filename, destFolder, activity);
        if (!result) {
            // Error, couldn't copy asset to internal storage?
            Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
        }
        return result;

    }

    private static void copyAssets(String path, Activity activity, String destination) throws IOException {

        Logging.log(TAG, String.format("copyAssets(%s, activity, %s)", path, destination == null ? "null" : destination));

        String assetRelativePath = path;
        // Strips one leading and one trailing separator: "/data/" becomes "data/" and then "data",
        // so child names can be joined on with a single separator below.
        assetRelativePath = assetRelativePath.startsWith(File.separator) ? assetRelativePath.substring(1) : assetRelativePath;
        assetRelativePath = assetRelativePath.endsWith(File.separator) ? assetRelativePath.substring(0, assetRelativePath.lastIndexOf(File.separator)) : assetRelativePath;

        Logging.log(TAG, String.format("copyAssets() -> Asset relative path set to: %s", assetRelativePath));

        // Directories are recognised by open() failing. This means an asset that cannot be opened
        // for any other reason is also treated as a directory and listed, which yields nothing for
        // it, and the copy fails.
        if (isDirectory(assetRelativePath, activity)) {
            // Construct directories, if needed
            createDirectoryTree(assetRelativePath, activity);

            try {
                AssetManager assetManager = activity.getAssets();
                // list returns bare entry names, so each one is joined back onto the folder path
                // before recursing.
                String[] files = assetManager.list(assetRelativePath);
                // An empty listing, from an empty folder or from a path that does not exist, fails
                // the whole copy.
                if (files.length == 0) {
                    throw new IOException("No asset at " + assetRelativePath);
                }
                for (String item : files) {
                    String pathToFile = assetRelativePath + File.separator + item;
                    Logging.log(TAG, String.format("copyAssets() -> copying asset at %s", pathToFile));
                    copyAssets(pathToFile, activity, destination);
                }
            } catch (Exception e) {
                Logging.log(TAG, "Something just happened.");
                // Rethrown after logging so the failure reaches the public method, which reports
                // false.
                throw e;
            }
        } else {
            // A file that cannot be copied becomes an IOException, so it stops the walk the same
            // way a folder error does.
            if (!copySingleAsset(assetRelativePath, true, activity, destination)) {
                throw new IOException("Could not copy " + assetRelativePath);
            }
        }

    }

    /**
     * With a null destination each file goes under the app's files directory at its asset path.
     */
    private static void copyAssets(String path, Activity activity) throws IOException {
        copyAssets(path, activity, null);
    }

    private static boolean copyFile(String asset, String target, Activity activity) {

        // Missing parent folders of the absolute target are made first, because FileOutputStream
        // cannot create a file whose parent folder is absent.
        createDirectoryTree(target, activity);

        Logging.log(TAG, String.format("FileManager.copyFile(%s, %s, %s)", asset, target, activity.getClass().getName()));
        InputStream in = null;
        OutputStream out = null;

        boolean result = false;

        try {
            in = activity.getAssets().open(asset);
            out = new FileOutputStream(new File(target));

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;

            // read returns -1 at the end of the stream; each chunk of up to 1024 bytes is written
            // with its actual length.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            out.flush();
            result = true;

        } catch (IOException e) {
            // An IOException leaves result false. The finally block still closes both streams and
            // ignores any error from close.
            Logging.logError(TAG, "Exception while copying file", e);
        } finally {
            if (in != null) try {
                in.close();
            } catch (Exception e) {/*Squelsh*/}
            if (out != null) try {
                out.close();
            } catch (IOException e) {/*Squelsh*/}
        }

        return result;
    }

    private static void createDirectoryTree(String filename, Activity activity) {
        // Drops the last path part, so "/a/b/c.txt" gives "/a/b"; a name with no separator after
        // index 0 is used whole.
        String rel = filename.lastIndexOf(File.separator) > 0 ? filename.substring(0, filename.lastIndexOf(File.separator)) : filename;
        String[] folders = rel.split(File.separator);

        String currentFolder = "";

        for (String folder : folders) {
            currentFolder += File.separator + folder;
            // Only prefixes that contain the package name are created, so system folders above the
            // app's own directory are skipped. A relative asset path without the package name,
            // such as "data/sub", creates nothing here.
            if (currentFolder.contains(activity.getPackageName())) {
                File dir = new File(currentFolder);
                if (folder.trim().length() > 0 && !dir.exists()) {
                    Logging.log(TAG, dir.getAbsolutePath() + " didnt exist. Creating it...");
                    // mkdir makes one level at a time, and the loop walks from the top down, so a
                    // folder made in one step is there for its child in the next.
                    dir.mkdir();
                } else {
                    Logging.log(TAG, dir.getAbsolutePath() + " already exists.");
                }
            }
        }
    }

    private static boolean isDirectory(String path, Activity activity) {
        boolean result = false;
        InputStream stream = null;

        try {
            stream = activity.getResources().getAssets().open(path);
        } catch (Exception e) { // exception occur if path is a folder
            result = true;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                //squelsh
            }
        }

        return result;
    }
}
