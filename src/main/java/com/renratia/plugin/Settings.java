/*
 * Opens TocaSettingsActivity on top of Unity's current activity, passing the settings JSON string
 * together with the version, mode, sdk and parents-url values as intent extras for that activity
 * to read.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;

import com.renratia.activity.TocaSettingsActivity;
import com.unity3d.player.UnityPlayer;

public class Settings
{
	public static void ShowSettings(String settings, float unityVersion, String growtoolVersion, String crosspromoMode, String analyticsMode, String sdk, String parentsUrl)
	{
        Activity unityActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent(unityActivity, TocaSettingsActivity.class );
		// The settings JSON travels under a package-qualified key, while the other values use
		// plain names.
		intent.putExtra("com.renratia.settings.json", settings);
		intent.putExtra("unityVersion", unityVersion);
		intent.putExtra("growtoolVersion", growtoolVersion);
		intent.putExtra("crosspromoMode", crosspromoMode);
		intent.putExtra("analyticsMode", analyticsMode);
		intent.putExtra("sdk", sdk);
		intent.putExtra("parentsUrl", parentsUrl);
        unityActivity.startActivity(intent);
	}
}
