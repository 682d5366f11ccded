package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.renratia.activity.ActivityObserver;
import com.renratia.activity.ObservableActivity;
import com.renratia.utils.UnityMessenger;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoPicker
{
    /**
     * Ties the result back to this request; the observer ignores results carrying any other
     * request code.
     */
    private static final int kPickPhotoRequestCode = 100;

	public static void PickPhoto(final Activity unityActivity, int width, int height)
	{
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);

		photoPickerIntent.setType("image/*");

		// The requested size goes out as intent extras and is also handed to the resize task
		// below.
		photoPickerIntent.putExtra("width", width);
		photoPickerIntent.putExtra("height", height);

		unityActivity.startActivityForResult(photoPickerIntent, kPickPhotoRequestCode);

        // The cast throws ClassCastException if the Unity activity does not implement
        // ObservableActivity, and by then the picker request has already been started.
        ObservableActivity observableActivity = (ObservableActivity) unityActivity;
        observableActivity.setActivityObserver(new ActivityObserver()
        {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent)
            {
                System.out.println("onActivityResult");
                // Only the picker's own result is handled here; other request codes pass through
                // with no message to Unity.
                if (requestCode == kPickPhotoRequestCode)
                {
                    boolean pickerReportedError = false;
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // Get the path to the chosen photo from its uri
                        String photoPath;
                        {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            // Resolves the content uri to a file path through the DATA column; the
                            // first row is taken as the chosen photo. No row or no such column
                            // leaves the path null.
                            Cursor cursor = activity.managedQuery(intent.getData(), filePathColumn, null, null, null);
                            int column = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
                            photoPath = column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
                        }

                        // mkdirs returns false when the folder already exists, so the exists()
                        // check below, not its return value, decides whether the resized copy can
                        // be saved.
                        File dir = activity.getExternalCacheDir();
                        dir.mkdirs();
                        if(photoPath != null && dir.exists())
                        {
                            // The name is fixed, so every successful pick targets the same path in
                            // the cache folder.
                            final File saveFile = new File(dir, "photo.png");

                            PhotoResizeTask task = new PhotoResizeTask(unityActivity, photoPath, saveFile.getAbsolutePath(), width, height)
                            {
                                @Override
                                protected void onPostExecute(Boolean result)
                                {
                                    super.onPostExecute(result);
                                    try
                                    {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("result", result);
                                        // Size and url are added only on success; a failed resize
                                        // sends just result false.
                                        if(result)
                                        {
                                            jsonObject.put("width", width);
                                            jsonObject.put("height", height);
                                            // toURI turns the absolute cache path into a file: url
                                            // that Unity can load.
                                            jsonObject.put("url", saveFile.toURI().toString());
                                        }
                                        System.out.println(jsonObject.toString());
                                        UnityMessenger.sendMessage("PhotoPicker", "PickedPhoto", jsonObject.toString());
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    System.out.println("-------------------------------- ended");
                                }
                            };
                            task.execute();
                            System.out.println("-------------------------------- started");
                        }
                        else
                        {
                            // A null path, meaning no matching row or no DATA column, or a missing
                            // cache folder is reported to Unity as a failed pick.
                            pickerReportedError = true;
                        }
                    }
                    else
                    {
                        // Any result other than RESULT_OK, such as a cancelled picker, is reported
                        // as a failed pick.
                        pickerReportedError = true;
                    }

                    // Failures send result false to the same PickedPhoto method used on success,
                    // here through UnityPlayer.UnitySendMessage directly rather than
                    // UnityMessenger.
                    if(pickerReportedError)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("result", false);
                            UnityPlayer.UnitySendMessage("PhotoPicker", "PickedPhoto", jsonObject.toString());
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
	}
}
