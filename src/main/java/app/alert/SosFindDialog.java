/*
 * Shows a retry prompt and a timed find-SOS dialog through a single Dialog field. The find dialog
 * blinks its SOS image between two drawables through a main-looper Handler and closes itself after
 * 20 seconds unless OK is tapped first. The timeout reports onOption and the tap reports onOk. A
 * non-null handler field marks the blink as running, and dismissDialog, the OK tap and the timeout
 * each clear it to stop the blink.
 */
package app.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavik.R;
import com.landavik.activities.MonitoringActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SosFindDialog {

    /**
     * Holds whichever dialog either show method built last; the timeout sets it to null.
     */
    Dialog dialog;
    DialogCallback listener;
    /**
     * Used by the blink to reach the UI thread from its one-shot Timer.
     */
    MonitoringActivity activity = null;
    Context context;
    ImageView sosImage;
    /**
     * Non-null only while the blink runs; blinkTask and its red step check it before acting.
     */
    private Handler handler;
    Timer timer;

    public SosFindDialog(Context context, MonitoringActivity monitoringActivity) {
        this.context = context;
        activity = monitoringActivity;
    }


    /**
     * Cancelable, so back or outside taps can close it without calling either listener method. It
     * replaces the dialog field without dismissing a dialog already shown there.
     */
    public void showRetryFindSosDialog(RetryActions listener) {
        dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        dialog.setContentView(R.layout.alert_retry_find_sos);
        dialog.setCancelable(true);

        TextView titleText = dialog.findViewById(R.id.customDialogTitle);
        Button retryBtn = dialog.findViewById(R.id.retryButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);

        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        retryBtn.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        cancelButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        dialog.show();
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onRetry();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancel();
            }
        });
    }

    public void showFindSosDialog(final DialogCallback listener) {

        // Closes any earlier dialog that is still showing and stops its blink and timer, so an
        // older timeout does not call onOption for a replaced dialog.
        dismissDialog();
        this.listener = listener;
        dialog = new Dialog(context, R.style.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        dialog.setContentView(R.layout.alert_layout_find_sos);
        dialog.setCancelable(false);
        TextView titleText = dialog.findViewById(R.id.customDialogTitle);
        TextView subjectText = dialog.findViewById(R.id.customDialogSubject);
        Button okButton = dialog.findViewById(R.id.customDialogDone);
        // The blink task reads this view, so it must be set before the first blink step.
        sosImage = dialog.findViewById(R.id.sosImage);
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        subjectText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        okButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        dialog.show();
        // Must be set before the first blink run, which reposts itself only while handler is
        // non-null.
        handler = new Handler(Looper.getMainLooper());
        // Runs the first blink step at once on the calling thread; later steps come through the
        // handler.
        blinkTask.run();

        // Example: shown at t = 0 with no OK tap, the task at t = 20000 ms closes the dialog,
        // stops the blink and calls onOption. It runs on the Timer's own thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
                dialog = null;
                if (handler != null) {
                    handler.removeCallbacks(blinkTask);
                    handler = null;
                }
                listener.onOption();
            }
        }, 20000);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onOk();
                if (handler != null) {
                    handler.removeCallbacks(blinkTask);
                    handler = null;
                }
                if (timer != null) {
                    // Cancelling the timer keeps the timeout from also calling onOption after
                    // onOk.
                    timer.cancel();
                }
            }
        });

    }

    /**
     * Does nothing when no dialog is showing, so the blink and timer are stopped only together
     * with a visible dialog.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            if (handler != null) {
                handler.removeCallbacks(blinkTask);
                handler = null;
            }
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Cycle from t = 0: black image at 0, red at 1000 ms via a one-shot Timer and the activity's
     * UI thread, black again at 1500 when the task reposts itself, red at 2500, and so on. Each
     * run creates a new Timer for its red step.
     */
    private Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            sosImage.setImageResource(R.drawable.black_sos_button);
            Log.d("TAG", "blink run: inactive");

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the red step once the blink has been stopped.
                            if (handler != null) {
                                Log.d("TAG", "blink run: active");
                                sosImage.setImageResource(R.drawable.red_sos_button);
                            }
                        }
                    });
                }

            }, 1000);

            // Read once: the timeout clears the field on the timer's thread.
            Handler current = handler;
            if(current != null) {
                current.postDelayed(this, 1500);
            }
        }
    };
}
