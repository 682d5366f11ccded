package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.renratia.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Copies a photo into the shared Pictures directory and asks the media scanner to index the copy
 * so gallery apps list it.
 */
public class AndroidGallery {
	
	private static final String TAG = AndroidGallery.class.getSimpleName();
		
	/**
	 * Second-resolution stamp, so two saves with the same prefix in the same second target the
	 * same file and the later one overwrites it.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	/**
	 * Save a photo to the Android photo library
	 * @param activity The activity
	 * @param persistentDataPath Path of the photo to copy
	 * @param filename Prefix of the saved file name
	 * @param folder The album folder, or null
	 */
	public static void SavePhoto(@NonNull Activity activity, @NonNull String persistentDataPath, @NonNull String filename, String folder)
	{
		Logging.log(TAG, String.format("SavePhoto(%s, %s, %s, %s) called.", activity.getClass().getSimpleName(), persistentDataPath, filename, folder != null ? folder: "null"));
		
		File galleryPath;
		
		galleryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		// Create a local file object from the source path
		File srcFile = new File(persistentDataPath);
		
		// A null folder saves straight into Pictures; otherwise the folder is created under it.
		if (folder != null)
		{
			galleryPath = new File(galleryPath, folder);
		}
		
		String dateStamp = dateFormat.format(new Date());
		
		File dstFile = new File(galleryPath, filename + " " + dateStamp + ".png");
		
		// If the folder doesn't exist
		if (!galleryPath.exists())
		{
			// Create the folder
			boolean result = galleryPath.mkdirs();
			// A failed mkdirs is only logged; the copy is still tried and then fails with an
			// IOException if the folder is truly missing.
			if (!result)
			{
				Logging.logWarning(TAG, "Failed to create album folder");
			}
		}
		
		Logging.log(TAG, String.format("Copying file: %s to: %s", persistentDataPath, dstFile.getAbsolutePath()));

		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;

		try
		{
			// Try to create byte stream objects based on the photo
			inputStream = new FileInputStream(srcFile);
			// Opened after the source, so a missing source never creates an empty destination
			// file.
			outputStream = new FileOutputStream(dstFile);

			// Read data from the photo and write to new path
			byte[] buffer = new byte[1024];
			int read;
			while ((read = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, read);
			}

			// Flushed before the scan broadcast so the scanner reads the full file.
			outputStream.flush();

			// Notify Android that a new photo was saved
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

			// Create the URI for the file source
			Uri uri = Uri.fromFile(dstFile);

			// Set the URI to the media scan intent
			mediaScanIntent.setData(uri);

			// Scan Android photo library
			activity.getApplicationContext().sendBroadcast(mediaScanIntent);

		}
		catch (IOException ex)
		{
			// Any read, write or open failure skips the media scan; the caller is told nothing.
			Logging.logError(TAG, "Exception while saving image to album", ex);
		}
		finally
		{
			// Each stream is closed on its own so a failure closing one still lets the other
			// close.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					// Failure on close is ignored
				}
			}
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException ex)
				{
					// Failure on close is ignored
				}
			}
		}
	}
}
