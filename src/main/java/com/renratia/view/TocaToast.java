/*
 * Shows a custom toast with an optional status icon and a message drawn in a bundled font.
 * toastMessage may be called from any thread, because all of its view work is posted to the
 * activity's UI thread. Each call inflates the toca_toast layout, chooses the icon from the
 * ToastIcon value, loads the font from assets and shows a new Toast for the given duration.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;

/**
 * Class that handles displaying toast messages
 */
public class TocaToast {

    private static final String TAG = TocaToast.class.getSimpleName();

    /**
     * OK and FAIL each pick a drawable; NONE hides the icon view entirely so it takes no space.
     */
    public enum ToastIcon {
        OK, FAIL, NONE;
    }

    /**
     * Displays a toast message
     *
     * @param context       activity to display message in context of
     * @param messageString the message to show
     * @param icon          OK for ok, FAIL for fail, NONE for neither
     * @param toastDuration {@link android.widget.Toast#LENGTH_LONG} or {@link android.widget.Toast#LENGTH_SHORT}
     */
    public static void toastMessage(final Activity context, final String messageString, final ToastIcon icon, final int toastDuration) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "Now on UI thread, will post toast message: " + messageString);
                // The parent container is looked up in the activity; where that id is absent the
                // lookup gives null and the layout is inflated without a parent.
                View layout = context.getLayoutInflater().inflate(R.layout.toca_toast,
                        (ViewGroup) context.findViewById(R.id.toca_toast_container));

                ImageView image = (ImageView) layout.findViewById(R.id.toca_toast_icon);
                TextView textView = (TextView) layout.findViewById(R.id.toca_toast_message);
                // Built from the application context, so the Toast does not hold the activity
                // itself.
                final Toast toast = new Toast(context.getApplicationContext());

                int toastDrawableId;

                switch (icon) {
                    case OK:
                    case FAIL:
                        // OK and FAIL share this branch and the ternary picks the drawable; e.g.
                        // FAIL gives toast_fail.
                        toastDrawableId = icon == ToastIcon.OK ? R.drawable.toast_ok : R.drawable.toast_fail;
                        // Context.getDrawable exists only from API 21, so older devices use the
                        // Resources form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            image.setImageDrawable(context.getApplicationContext().getDrawable(toastDrawableId));
                        } else {
                            image.setImageDrawable(context.getResources().getDrawable(toastDrawableId));
                        }
                        break;
                    case NONE:
                        image.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                // The typeface is read from assets again on every call, once per toast.
                Typeface VAGFont = Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf");
                textView.setTypeface(VAGFont);
                textView.setText(messageString);

                // Anchored to the bottom and stretched across the width; the two 10s are the x and
                // y offsets in pixels.
                toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 10, 10);
                toast.setDuration(toastDuration);
                toast.setView(layout);

                Logging.log(TAG, "Showing toast message...");
                toast.show();
            }
        });
    }
}
