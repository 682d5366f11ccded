/*
 * Hosts a UnityPlayer inside an Android activity and adds the app's own lifecycle handling around
 * it. The host activity implements UnityContainer, which stores the player, and calls the
 * before-super and after-super hooks around each of its own callbacks. Those hooks set up the
 * window and player, notify registered lifecycle and UI listeners, and manage audio focus and
 * analytics. They also route hard keys and the back button, keep immersive mode on, and pause or
 * resume the player. When the build_for_thales resource flag is set, creation also searches the
 * file system for the app's OBB file and passes its path to the player by reflection.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.renratia.Logging;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RenraTiaUnityInterface {
	
    public interface LifecycleEventListener{
    	
    	/**
    	 * Selector codes passed to callLifeCycleListeners to pick which callback each listener
    	 * gets; any other value calls nothing.
    	 */
    	static final int RESUME = 1;
    	static final int PAUSE = 2;
    	static final int DESTROY = 3;
    	
    	public void onActivityResume();  	
    	public void onActivityPause();    	
    	public void onActivityDestroy();
    }
    
	public interface UIChangeListener {
    	public void configurationChanged(Configuration configuration);
    	public void uiChanged(int visibility);
    }
    
    public interface BackButtonListener {
    	// Returns true if the press was handled and must not propagate further.
    	public boolean onBackButtonPressed();
    }
    
    interface UnityContainer {
    	public UnityPlayer getUnityPlayer();
    	public void setUnityPlayer(UnityPlayer unityPlayer);
    	public RenraTiaUnityInterface getUnityInterface();
    }
    
    /**
     * Returns null for any activity that does not implement UnityContainer, so callers must check
     * the result.
     */
    public static RenraTiaUnityInterface getInstanceFromActivity(Activity activity) {
    	if (activity instanceof UnityContainer) {
    		return ((UnityContainer) activity).getUnityInterface();
    	}
    	return null;
    }
    
    private final static String TAG = RenraTiaUnityInterface.class.getSimpleName();
    private Activity activity;
    private UnityContainer unityContainer;
    private ActivityObserver mObserver;
    /**
     * Cleared by pauseUnity and set again by resumeUnity, so a normal activity resume does not
     * restart a player the app paused on purpose.
     */
    private boolean shouldResumeUnity = true;
    private Set<UIChangeListener> uiChangeListeners;
    private Set<LifecycleEventListener> lifeCycleEventListeners;
    private BackButtonListener backButtonListener;
    private ZioskResetReceiver zioskResetReceiver;
    /**
     * Holds the most recently constructed interface, which the static __thalesHack uses to reach
     * the activity and player.
     */
    private static RenraTiaUnityInterface instance;
    public RenraTiaUnityInterface(){
    	instance = this;
    }
    
    /**
     * Runs before Activity.onCreate: the player must exist and the container must hold it before
     * the OBB search, which calls into the player. The window feature also has to be requested
     * before any content view is set.
     */
    public void onCreateBeforeSuper(Activity activity) {
		this.activity = activity;
    	unityContainer = (UnityContainer)this.activity;
    	UnityPlayer unityPlayer = new UnityPlayer(activity);
    	unityContainer.setUnityPlayer(unityPlayer);
    	if(ResourceUtil.getResourceBoolean(activity, "build_for_thales"))
        	__thalesHack();
    	activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	zioskResetReceiver = new ZioskResetReceiver();
    	zioskResetReceiver.start(activity);
    }
    
    /**
     * Needs onCreateBeforeSuper to have run first, since it reads the activity and the player
     * stored there.
     */
    public void onCreateAfterSuper() {
		UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
    	activity.getWindow().takeSurface(null);
    	activity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	this.activity.getWindow().setFormat(PixelFormat.RGB_565);
    	
    	this.activity.getWindow().setBackgroundDrawableResource(android.R.color.white);
    	
    	// Reads the GLES mode from the player's own settings and uses 1 when none is stored.
    	int glesMode = unityPlayer.getSettings().getInt("gles_mode", 1);
    	unityPlayer.init(glesMode, false);
    	
    	View playerView = unityPlayer.getView();
    	playerView.setBackgroundColor(this.activity.getResources().getColor(android.R.color.white));
    	playerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	// The player view becomes the whole content view and takes focus, so key events reach it.
    	activity.setContentView(playerView);
    	playerView.requestFocus();
    	
    	mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    	// Lifecycle listeners added before this point would hit a null set; callLifeCycleListeners
    	// guards against that null.
    	lifeCycleEventListeners = new HashSet<LifecycleEventListener>();
    	
		setupUiChangeListener();
		
		AnalyticsSessionTracker.init(this.activity);
		
 		requestAudioFocus();
    }
    
    // Audio focus is requested when the activity starts and abandoned when it stops
    public void onStart() {
    	requestAudioFocus();
    }
    
    public void onStop() {
    	abandonAudioFocus();
    }
    
    public void addUIChangeListener(UIChangeListener listener){
    	uiChangeListeners.add(listener);
    }
    
    public void removeUIChangeListener(UIChangeListener listener){
    	uiChangeListeners.remove(listener);
    }
    
    public void addLifecycleEventListener(LifecycleEventListener listener){
    	lifeCycleEventListeners.add(listener);
    }
    
    public void removeLifecycleEventListener(LifecycleEventListener listener){
    	lifeCycleEventListeners.remove(listener);
    }
    
    public void setBackButtonListener(BackButtonListener listener) {
    	backButtonListener = listener;
    }
    
    public void onDestroyBeforeSuper() {
    	// Listeners are told about the destroy before the activity's own teardown, while the
    	// player still exists.
    	callLifeCycleListeners(LifecycleEventListener.DESTROY);
    	
    	if(zioskResetReceiver != null)
        	zioskResetReceiver.stop();
    	// Nulling the receiver means a second call does not stop it twice.
    	zioskResetReceiver = null;
    }
    
    /**
     * The player is quit only after the activity's own onDestroy has finished.
     */
    public void onDestroyAfterSuper() {
    	abandonAudioFocus();
    	UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
        unityPlayer.quit();
    }
    
    public void onPauseBeforeSuper() {
    	callLifeCycleListeners(LifecycleEventListener.PAUSE);    	
		// pause tracking
		//
		// Adjust
		if(Adjust.isEnabled()) {
			Adjust.onPause();
		}

		// Failures while sending cached tracking data are logged and swallowed, so the rest of the
		// pause steps still run.
		try {
			Tracker.sendCachedData();
		} catch (Exception e) {
			Log.i("spx", " spxed " + e.getMessage() + " \n ");
		}

        abandonAudioFocus();
    	
       	UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
       	unityPlayer.pause();
        
       	// When the activity is finishing, the paused player is quit at once rather than left
       	// waiting for onDestroy.
       	if (this.activity.isFinishing()) {
    		unityPlayer.quit();
    	}
    }
    
    public void onPauseAfterSuper() {
		abandonAudioFocus();
    }
    
    
    public void onResumeBeforeSuper() {
    	Adjust.onResume();
    	callLifeCycleListeners(LifecycleEventListener.RESUME);
    }
    
    public void onResumeAfterSuper() {
    	requestAudioFocus();
    	ViewUtil.enableImmersive(activity);

        // Only resumes the player if pauseUnity has not been called since the last resumeUnity.
        if (shouldResumeUnity) {
            UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
            unityPlayer.resume();
        }
    	
    }
    
    /**
     * Can be called from any thread: the flag changes at once on the caller's thread, while the
     * actual pause is posted to the UI thread.
     */
    public void pauseUnity(Activity activity) {
        Logging.log(TAG, "pauseUnity");
        shouldResumeUnity = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
                unityPlayer.pause();
            }
        });
    }

    public void resumeUnity(Activity activity) {
        Logging.log(TAG, "resumeUnityFromBackgroundThread");
        shouldResumeUnity = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
                unityPlayer.resume();
            }
        });
    }

    /**
     * Iterates the listener set, skipping null entries, and calls the method chosen by whatToCall.
     * It does nothing if the set was never created or is empty.
     */
    private void callLifeCycleListeners(int whatToCall){
    	if(lifeCycleEventListeners != null){
    		if (lifeCycleEventListeners.size() > 0) {
    			for (LifecycleEventListener listener : lifeCycleEventListeners) {
    				if (listener != null) {
        				switch (whatToCall) {
    					case RenraTiaUnityInterface.LifecycleEventListener.RESUME:						
    						listener.onActivityResume();
    						break;
    					case RenraTiaUnityInterface.LifecycleEventListener.PAUSE:
    						listener.onActivityPause();
    						break;
    					case RenraTiaUnityInterface.LifecycleEventListener.DESTROY:
    						listener.onActivityDestroy();
    						break;
        				}
    				}
    			}    			
    		}
    	}
    }
    
    //--------//
    // Immersive Feedback
    //--------//
    private void setupUiChangeListener(){
    	// The set is created here, so setupUiChangeListener must run before any add or remove of a
    	// UI listener.
    	uiChangeListeners = new HashSet<UIChangeListener>();
		// The listener is put on the decor view, so it sees every change to system bar visibility
		// for the window.
		final View decorView = activity.getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
					
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Every UI listener sees the raw visibility flags before the immersive handling
				// below.
				for(UIChangeListener listener : uiChangeListeners){
					if(listener != null){
						listener.uiChanged(visibility);
					}
				}
				// While the fullscreen flag is set, the bars are hidden and the code only logs.
				// Once the flag clears, the bars are showing, and immersive mode is turned on
				// again on KitKat and later.
				if( (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
					switch (visibility) {
					case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
						Logging.log(RenraTiaUnityInterface.TAG, "onSystemUiVisibilityChange(System UI Flag Hide Navigation");
						break;
				
					case  View.SYSTEM_UI_FLAG_LOW_PROFILE:
						Logging.log(RenraTiaUnityInterface.TAG, "onSystemUiVisibilityChange(System UI Flag Low Profile");
						break;

					default:
						Logging.log(RenraTiaUnityInterface.TAG, "onSystemUiVisibilityChange(" + visibility + ")");
						break;
					}

				}
				else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						Logging.log(RenraTiaUnityInterface.TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again");
						ViewUtil.enableImmersive(activity);
					}
				}
			}
		});
    }

    public void onConfigurationChangedBeforeSuper(Configuration newConfig){
    	// Listeners hear about the new configuration before the activity and the player do.
    	if (uiChangeListeners.size() > 0) {
			for (UIChangeListener listener : uiChangeListeners) {
				listener.configurationChanged(newConfig);
			}
		}
    }
    
    public void onConfigurationChangedAfterSuper(Configuration newConfig){
    	UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
    	unityPlayer.configurationChanged(newConfig);
    }
    
    //--------//
    // Force Immersive Feedback
    //--------//
    public void onWindowFocusChangedBeforeSuper(boolean hasFocus){
    	if (hasFocus) {
    		ViewUtil.enableImmersive(activity);
    	}
    }
    
    public void onWindowFocusChangedAfterSuper(boolean hasFocus){
    	UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
    	unityPlayer.windowFocusChanged(hasFocus);
    }
    
    //--------//
    // Hard keys input handling
    //--------//
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean result;

    	if (keyCode == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
    		Logging.log(TAG, "onKeyDown(" + keyCode + ", " + event.getAction() + ") -> Swallowing input to not let it propagate.");
    		result = true;
    	} else {
    		result = unityContainer.getUnityPlayer().onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }    
    /**
     * Back is handled here only if a listener exists and reports it handled. Otherwise the key-up,
     * including unhandled back, goes to the player.
     */
    public boolean onKeyUp (int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Logging.log(TAG, "onKeyUp(" + keyCode + ", " + event.getAction() + ") -> Back button hit");
    		if (backButtonListener != null && backButtonListener.onBackButtonPressed()) {
    			return true;
    		}
    	}
    	return unityContainer.getUnityPlayer().onKeyUp(keyCode, event);
    }
    
    /**
     * Returns true only when the listener handled the press; false tells the host activity to fall
     * back to its default back behaviour.
     */
    public boolean onBackPressed () {
    	Logging.log(TAG, "onBackPressed()");
		if (backButtonListener != null && backButtonListener.onBackButtonPressed()) {
			return true;
		}
    	return false;
    }
    
    /**
     * The result is forwarded only if an observer has been set; otherwise it is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (mObserver != null) {
    		mObserver.onActivityResult(activity, requestCode, resultCode, data);
    	}
    }
    
    public void setActivityObserver(ActivityObserver observer) {
    	mObserver = observer;
    }
    
    //--------//
    // Audio Focus
    //--------//
	private AudioManager mAudioManager;
	/**
	 * Maps focus changes to two messages for the Unity side. Gain sends AUDIOFOCUS_GAIN; any of
	 * the three loss kinds sends AUDIOFOCUS_LOSS and also gives focus up. Other codes are ignored.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			switch(focusChange)
			{
			case AudioManager.AUDIOFOCUS_GAIN:
			{
				UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_GAIN");
				break;
			}
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS:
			{
				UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_LOSS");
				mAudioManager.abandonAudioFocus(mAudioFocusListener);
				break;
			}
			default:
				break;
			}
			
		}
    };
    
    /**
     * Asks for permanent focus on the music stream and returns true only when it is granted. An
     * exception is logged and reported as false.
     */
    private boolean requestAudioFocus() {
    	try {
    		Logging.log(TAG, "Requesting audio focus...");
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED !=mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
				return false;
			}
		} catch (Exception ex) {
			Logging.logError(TAG, "Exception while requesting Audio Focus.", ex);
			return false;
		}
    	return true;
    }
    
    /**
     * Returns true only when the manager reports the abandon as granted; exceptions are logged and
     * reported as false.
     */
    private boolean abandonAudioFocus() {
    	try {
    		Logging.log(TAG, "Abandoning audio focus...");
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED !=mAudioManager.abandonAudioFocus(mAudioFocusListener)) {
				return false;
			}
		} catch (Exception ex) {
			Logging.logError(TAG, "Exception while abandoning Audio Focus.", ex);
			return false;
		}
    	return true;
    }
    
	/**
	 * Needs a constructed instance whose activity and container are already set, as
	 * onCreateBeforeSuper ensures. Reflection and I/O failures are printed and do not stop
	 * creation.
	 */
	public static void __thalesHack() 
	{
		try 
		{
			instance.findAndRegisterThalesOBB();
		}
		catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Set to the first OBB path found, and left null when no file is found or the search never
     * ran.
     */
    public static String thalesOBBPath;

	/**
	 * Searches the candidate directories in the order they are added and registers the first match
	 * it finds. External storage paths come first, and only when storage is mounted; then the
	 * app's external files directory, if available; then the fixed system paths. Returns early if
	 * the package's version code cannot be read.
	 */
	private void findAndRegisterThalesOBB()
			throws IOException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		String packageName = activity.getPackageName();
		String obbFileName;
		int versionCode;
		
		try {
			versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logging.logError(TAG, "OBB registration: Error when trying to find package info");
			return;
		}
		
		List<String> searchBases = new ArrayList<String>();
		
		
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	String extStorage = Environment.getExternalStorageDirectory().getCanonicalPath();
        	
        	// Environment Storage Location with different paths
        	searchBases.add( extStorage + "/Android/obb/" + "thales" + "/content" );
        	searchBases.add( extStorage + "/Android/" + "thales" + "/content" );
        	searchBases.add( extStorage + "/" + "thales" + "/content/Android/obb" );
        	searchBases.add( extStorage + "/Android/obb" );
        	searchBases.add( extStorage + "/" + "thales" + "/content/Android" );
        	searchBases.add( extStorage + "/Android" );
        	searchBases.add( extStorage + "/" + "thales" + "/content" );
        	searchBases.add( extStorage + "/" + "thales" );
        	

        	String extFilesDir = null;
        	
        	File fileDir = activity.getExternalFilesDir(null);
        	
        	
        	if (fileDir != null) {
        		extFilesDir = fileDir.getCanonicalPath();
        		
        		// app/files with different paths
            	searchBases.add( extFilesDir + "/Android/obb/" + "thales" + "/content" );
            	searchBases.add( extFilesDir + "/Android/" + "thales" + "/content" );
            	searchBases.add( extFilesDir + "/" + "thales" + "/content/Android/obb" );
            	searchBases.add( extFilesDir + "/Android/obb" );
            	searchBases.add( extFilesDir + "/" + "thales" + "/content/Android" );
            	searchBases.add( extFilesDir + "/Android" );
            	searchBases.add( extFilesDir + "/" + "thales" + "/content" );
            	searchBases.add( extFilesDir + "/" + "thales" );
            	searchBases.add( extFilesDir );
        	}
        }
        
        // system glibc folder with different paths
        searchBases.add( "/system/glibc" + "/Android/obb/" + "thales" + "/content" );
        searchBases.add( "/system/glibc" + "/Android/" + "thales" + "/content" );
        searchBases.add( "/system/glibc" + "/" + "thales" + "/content/Android/obb" );
        searchBases.add( "/system/glibc" + "/" + "thales" + "/content/Android" );
        searchBases.add( "/system/glibc" + "/" + "thales" + "/content" );
        searchBases.add( "/system/glibc" + "/" + "thales" );
        
        // system root with differnet known paths
        searchBases.add( "/" + "thales" + "/content/Android/obb" );
        searchBases.add( "/" + "thales" + "/content" );
        searchBases.add( "/" + "thales" );
        
        
        // For version code 12 and package com.example.app, this gives main.12.com.example.app.obb.
        obbFileName = "main." + versionCode + "." + packageName + ".obb";

        for ( String base : searchBases )
        {
            // look for the location of OBB file using a recursive search method
        	Log.d(TAG, "***** Looking for " + obbFileName + " in: " + base);
        	String path = findFirstFileRecursively( base, obbFileName );
        	
        	if ( path == null )
        	{
            	// try folder with the same name of the package
            	Log.d(TAG, "***** Looking for " + obbFileName + " in: " + base + "/" + packageName);
        		// If the base has no match, the search runs again under a subfolder named after
        		// the package.
        		path = findFirstFileRecursively( base + "/" + packageName + "/", obbFileName);
        	}
        	
        	// if we have found obb file, register it and break the loop
        	if ( path != null )
        	{
        		Log.d(TAG, "***** Found OBB at: " + path);
        		thalesOBBPath = path;
        		
        		// Looks up a declared method named nativeFile on UnityPlayer that takes a String,
        		// makes it accessible and calls it on the current player with the found path.
        		// Failures propagate to __thalesHack.
        		Method obbRegisterMethod = UnityPlayer.class.getDeclaredMethod("nativeFile", String.class);
        		obbRegisterMethod.setAccessible(true);
                obbRegisterMethod.invoke(unityContainer.getUnityPlayer(), path);
        		
        		break;
        	}
        }
	}
	
	/**
	 * searchs recursively thorugh the fs, returing the first result for the given file name.
	 */
	private String findFirstFileRecursively(String dirName, String fileName ) throws IOException
	{
		// Searches depth first: each entry is checked in the order listFiles returns, and a
		// subdirectory is fully searched before the next entry. Returns the canonical path of the
		// first file whose name matches exactly. Returns null if nothing matches, the directory is
		// missing, or it cannot be listed.
		String path = null;

		File dir = new File(dirName);
		if (!dir.exists() || !dir.isDirectory())
			return path;

		Log.i(TAG, "***** Directory [" + dir.getCanonicalPath() + "] exists, scanning for obb.");

		File files[] = dir.listFiles();

		// File.listFiles() can return null in some rare cases
		if (files == null) {
			Log.w(TAG, "Could not list directory: [" + dir.getCanonicalPath() + "] read permission might be missing.");
			return path;
		}

		for (File file : files) {
			if (!file.exists()) continue;

			if (file.isFile() && file.getName().equals(fileName)) {
				return file.getCanonicalPath();
			}

			if (file.isDirectory()) {
				String ret = findFirstFileRecursively(file.getCanonicalPath(), fileName);
				if (null != ret) {
					return ret;
				}
			}
		}

		return path;
	}
}
