/*
 * Builds a scrolling column of text lines from the launching intent's extras: one line per key of
 * the settings JSON, then one summary line of versions and modes, then a button that opens the
 * parents' URL when one is given. Every view is made in code and appended to lines in that order.
 * The column is set as the content view only after all lines are added.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renratia.Logging;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Shows the settings that plugin.Settings.ShowSettings hands over: each entry of the settings JSON
 * object, the versions and modes, and a button to the parents' page when there is one.
 */
public class TocaSettingsActivity extends Activity {

    private static final String TAG = TocaSettingsActivity.class.getSimpleName();

    private LinearLayout lines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // lines must exist before the first addLine call, since addLine appends to it.
        lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);

        try {
            JSONObject settings = new JSONObject(intent.getStringExtra("com.renratia.settings.json"));
            Iterator<String> names = settings.keys();
            while (names.hasNext()) {
                String name = names.next();
                // The value goes through its toString, so a nested object or array shows as its
                // JSON text; the line order is whatever order the JSONObject's key iterator gives.
                addLine(name + ": " + settings.get(name));
            }
        } catch (JSONException e) {
            // A parse failure is only logged; the version line and the parents button are still
            // built below it.
            Logging.logError(TAG, "Settings do not parse.", e);
        }

        // getFloatExtra falls back to 0 when unityVersion is absent, and an absent string extra
        // prints as null.
        addLine("Unity " + intent.getFloatExtra("unityVersion", 0)
                + ", growtool " + intent.getStringExtra("growtoolVersion")
                + ", sdk " + intent.getStringExtra("sdk")
                + ", crosspromo " + intent.getStringExtra("crosspromoMode")
                + ", analytics " + intent.getStringExtra("analyticsMode"));

        final String parentsUrl = intent.getStringExtra("parentsUrl");
        // With no parentsUrl, or an empty one, no button is added and the column holds only text
        // lines.
        if (parentsUrl != null && !parentsUrl.isEmpty()) {
            Button parentsButton = new Button(this);
            parentsButton.setText("For parents");
            parentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parentsUrl)));
                }
            });
            lines.addView(parentsButton);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(lines);
        setContentView(scrollView);
    }

    private void addLine(String text) {
        TextView line = new TextView(this);
        line.setText(text);
        lines.addView(line);
    }
}
