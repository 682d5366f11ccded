/*
 * An Android activity that hosts the Unity player and hands its lifecycle, configuration, focus,
 * key and result callbacks to a RenraTiaUnityInterface. Most callbacks run the interface's
 * before-super hook, the superclass method, then the after-super hook. onCreate, onDestroy,
 * onPause and onResume also call the Wanzhuan class.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.wanzhuan.Wanzhuan;
import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the UnityPlayer and forwards every callback to RenraTiaUnityInterface in
 * before/after-super pairs. This class supplies the player storage that UnityContainer needs.
 */
public class RenraTiaUnityPlayerActivity extends Activity implements ObservableActivity, SessionTrackedActivity, 
RenraTiaUnityInterface.UnityContainer {
	
    private final static String TAG = RenraTiaUnityPlayerActivity.class.getSimpleName();
    
    /**
     * Set by the interface during onCreateBeforeSuper through setUnityPlayer; null before that
     * point.
     */
    private UnityPlayer mUnityPlayer;
    private RenraTiaUnityInterface unityInterface;
	
		
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
    	// The interface is created and given this activity before super.onCreate, so the player
    	// and window settings exist before the framework's creation runs.
    	unityInterface = new RenraTiaUnityInterface();
    	unityInterface.onCreateBeforeSuper(this);
    	super.onCreate(savedInstanceState);
    	unityInterface.onCreateAfterSuper();
    	
    	Wanzhuan.onCreate(this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	unityInterface.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	unityInterface.onStop();
    }
    
    public UnityPlayer getUnityPlayer() {
    	return mUnityPlayer;
    }
    
    public void setUnityPlayer(UnityPlayer unityPlayer) {
    	mUnityPlayer = unityPlayer;
    }
    
    public RenraTiaUnityInterface getUnityInterface() {
    	return unityInterface;
    }
    
    @Override
    protected void onDestroy() {
    	
    	// The null check means super.onDestroy runs even when no interface was created.
    	if (unityInterface != null) {
    		unityInterface.onDestroyBeforeSuper();
    		super.onDestroy();
    		unityInterface.onDestroyAfterSuper();
    	} else {
    		super.onDestroy();
    	}
    	
    	Wanzhuan.onDestroy(this);
    }
    
    @Override
    protected void onPause() {
    	// Pause listeners, tracking and the player pause all run before the framework pause.
    	unityInterface.onPauseBeforeSuper();
		super.onPause();	
		
		// plugin tracking
		//
		Wanzhuan.onPause(this);

		unityInterface.onPauseAfterSuper();
    }
    
    @SuppressLint("InlinedApi") 
    @Override
    protected void onResume() {
    	unityInterface.onResumeBeforeSuper();
    	super.onResume();
		
    	Wanzhuan.onResume(this);

		unityInterface.onResumeAfterSuper();
    }  
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {    	
    	unityInterface.onConfigurationChangedBeforeSuper(newConfig);
    	super.onConfigurationChanged(newConfig);    	    	    
    	unityInterface.onConfigurationChangedAfterSuper(newConfig);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	unityInterface.onWindowFocusChangedBeforeSuper(hasFocus);
		super.onWindowFocusChanged(hasFocus);
		unityInterface.onWindowFocusChangedAfterSuper(hasFocus);
    }    
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	return unityInterface.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    	
    	// The result is logged before it is returned to the framework.
    	boolean result = unityInterface.onKeyUp(keyCode, event);
    	
    	Logging.log(TAG, "onKeyUp returns: " + result);
    	
    	return result;
    	
    }
    
    @Override
    public void onBackPressed() {
    	Logging.log(TAG, "onBackPressed");
    	// The default back handling runs only when no back-button listener claimed the press.
    	if (!unityInterface.onBackPressed()) {
    		Logging.log(TAG, "onBackPressed -> Passing on onBackPressed()");
    		super.onBackPressed();
    	} 
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	unityInterface.onActivityResult(requestCode, resultCode, data);
   }
    
    public void setActivityObserver(ActivityObserver observer) {
    	unityInterface.setActivityObserver(observer);
    }
}
