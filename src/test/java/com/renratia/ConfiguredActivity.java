package com.renratia;

import android.app.Activity;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity whose bool and string resources named in {@link #values} take other values, as a
 * build for a kiosk or with an analytics server would have them.
 */
public class ConfiguredActivity extends Activity {

    /**
     * Static and shared by every instance, so entries stay in place for later tests unless they
     * are removed.
     */
    public static final Map<String, Object> values = new HashMap<String, Object>();

    @Override
    public Resources getResources() {
        final Resources base = super.getResources();
        // A fresh Resources over the same assets on each call. Only getBoolean and getString
        // differ.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Keyed by resource entry name, for example "analytics_endpoint". A value of the
                // other type fails the cast.
                Object value = values.get(base.getResourceEntryName(id));
                return value != null ? (Boolean) value : base.getBoolean(id);
            }

            @Override
            public String getString(int id) {
                Object value = values.get(base.getResourceEntryName(id));
                return value != null ? (String) value : base.getString(id);
            }
        };
    }
}
