package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Told of the results that an ObservableActivity receives.
 */
public interface ActivityObserver {
    /**
     * The request and result codes arrive as received. data may be null, as on a cancel.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
