/*
 * Builds the app's custom alert dialogs. Each show method inflates a layout into a new
 * non-cancelable Dialog whose window background is a resource colour, fills or reveals its text
 * lines, shows it, wires the buttons and then applies OpenSans typefaces loaded from assets.
 * Dialogs are kept in two static slots, primary and secondary, which the dismiss and query methods
 * read. Every attached button handler dismisses its own dialog before calling the DialogCallback,
 * so a callback may open the next dialog. The SOS-and-silent variant also reads the shared
 * AlertState singleton to decide which lines appear.
 */
package app.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landavik.R;

public class DialogHelper {

    /**
     * Slot used by showPrimaryAlertDialog and showPermissionAlertDialog. Each call overwrites it
     * without dismissing the dialog already held, so dismissPrimaryDialog only reaches the latest
     * one; each dialog's own buttons still close that dialog.
     */
    static Dialog primaryDialog;
    /**
     * Slot written by showAlertDialog, showSilentAlertDialog, showSilentVibrationDialog and
     * showSosSilentDialog. As with primaryDialog, a new call replaces it without dismissing the
     * held dialog, so dismissSecondaryDialog reaches only the latest.
     */
    static Dialog secondaryDialog;

    /**
     * Does nothing when the slot is empty or its dialog is already closed.
     */
    public static void dismissSecondaryDialog() {
        if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.dismiss();
        }
    }
    public static void showAlertDialog(final Context context, final Activity activity, final String title, final String subject, final String okButtonLabel, final String optionButtonLabel, final DialogCallback callback) {
        secondaryDialog = new Dialog(context, R.style.dialogTheme);
        // Final local captured by the button listeners below; the static slot may be overwritten
        // by another call before a tap.
        final Dialog dialog = secondaryDialog;
        secondaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        // Must come before setContentView, because the window refuses feature requests once
        // content has been added.
        secondaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        secondaryDialog.setContentView(R.layout.alert_dialog_layout);
        TextView titleText = secondaryDialog.findViewById(R.id.customDialogTitle);
        TextView subjectText = secondaryDialog.findViewById(R.id.customDialogSubject);
        // Back presses and outside taps don't close it; only the buttons or a dismiss call do.
        secondaryDialog.setCancelable(false);
        titleText.setText(title);
        // Concatenating with "" turns a null subject into the text null instead of passing a null
        // CharSequence.
        subjectText.setText("" + subject);
        // A finishing activity gets no show call; the dialog is still built, wired and kept in the
        // slot, and isShowing reports false for it.
        if (!activity.isFinishing()) {
            secondaryDialog.show();
        }
        // The option button is made visible only when a label is given; otherwise it keeps the
        // layout's visibility and gets no listener.
        Button optionButton = secondaryDialog.findViewById(R.id.custonDialogOptions);
        if (optionButtonLabel != null) {
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setText(optionButtonLabel);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the dialog this button belongs to, not whichever one the slot holds
                    // now, and before the callback, which may show the next dialog.
                    dialog.dismiss();
                    callback.onOption();
                }
            });
        }

        // With a null okButtonLabel the OK button keeps its layout text and has no listener, so
        // tapping it neither closes the dialog nor calls onOk.
        Button okButton = secondaryDialog.findViewById(R.id.customDialogOk);
        if (okButtonLabel != null) {
            okButton.setText(okButtonLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOk();
                }
            });
        }
        // A fresh Typeface is loaded from assets for each view on every call. It is applied after
        // show, and the views update on the visible dialog.
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        subjectText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        okButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        optionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }

    /**
     * Same build as showAlertDialog but into primaryDialog; here requestWindowFeature precedes the
     * background call. The activity is used only for the finishing check.
     */
    public static void showPrimaryAlertDialog(final Context context, Activity activity, final String title, final String subject, final String okButtonLabel, final String optionButtonLabel, final DialogCallback callback) {
        primaryDialog = new Dialog(context, R.style.dialogTheme);
        final Dialog dialog = primaryDialog;
        primaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        primaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        primaryDialog.setContentView(R.layout.alert_dialog_layout);
        TextView titleText = primaryDialog.findViewById(R.id.customDialogTitle);
        TextView subjectText = primaryDialog.findViewById(R.id.customDialogSubject);
        primaryDialog.setCancelable(false);
        titleText.setText(title);
        subjectText.setText("" + subject);
        if (!activity.isFinishing()) {
            primaryDialog.show();
        }
        Button optionButton = primaryDialog.findViewById(R.id.custonDialogOptions);
        if (optionButtonLabel != null) {
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setText(optionButtonLabel);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOption();
                }
            });
        }

        Button okButton = primaryDialog.findViewById(R.id.customDialogOk);
        if (okButtonLabel != null) {
            okButton.setText(okButtonLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOk();
                }
            });
        }


        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        subjectText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        okButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        optionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }
    /**
     * Takes no activity, so there is no finishing check. It uses its own permission layout and the
     * primary slot, so it replaces a primary alert as the dialog that dismissPrimaryDialog and
     * isPrimaryDialogShowing see.
     */
    public static void showPermissionAlertDialog(final Context context, final String title, final String subject, final String okButtonLabel, final String optionButtonLabel, final DialogCallback callback) {
        primaryDialog = new Dialog(context, R.style.dialogTheme);
        final Dialog dialog = primaryDialog;
        primaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        primaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        primaryDialog.setContentView(R.layout.permission_alert_dialog_layout);
        TextView titleText = primaryDialog.findViewById(R.id.customDialogTitle);
        TextView subjectText = primaryDialog.findViewById(R.id.customDialogSubject);
        primaryDialog.setCancelable(false);
        titleText.setText(title);
        subjectText.setText("" + subject);
        // With no activity to check, this always calls show.
        primaryDialog.show();
        Button optionButton = primaryDialog.findViewById(R.id.custonDialogOptions);
        if (optionButtonLabel != null) {
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setText(optionButtonLabel);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOption();
                }
            });
        }

        // Same null-label rule as the other variants: without okButtonLabel the OK button has no
        // listener.
        Button okButton = primaryDialog.findViewById(R.id.customDialogOk);
        if (okButtonLabel != null) {
            okButton.setText(okButtonLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOk();
                }
            });
        }


        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        subjectText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        okButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        optionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }

    /**
     * Sets no title or subject text; both come from the layout. Each flag only switches its line
     * to visible and never hides it, so the unflagged state is whatever the layout declares. Show
     * has no finishing check.
     */
    public static void showSilentAlertDialog(final Context context, boolean isAutoAlertFromPreferences, boolean showVibration, final String okButtonLabel, final String optionButtonLabel, final DialogCallback callback) {
        secondaryDialog = new Dialog(context, R.style.dialogTheme);
        final Dialog dialog = secondaryDialog;
        secondaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        secondaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        secondaryDialog.setContentView(R.layout.layout_silent_alert_call);
        TextView titleText = secondaryDialog.findViewById(R.id.customDialogTitle);
        TextView subjectText = secondaryDialog.findViewById(R.id.customDialogSubject);
        TextView doYouWantContinueText = secondaryDialog.findViewById(R.id.do_you_want_continue);
        TextView autoCallText = secondaryDialog.findViewById(R.id.silent_auto_call);
        TextView vibrationText = secondaryDialog.findViewById(R.id.silent_vibration);
        secondaryDialog.setCancelable(false);

        if (isAutoAlertFromPreferences) {
            autoCallText.setVisibility(View.VISIBLE);
        }
        if (showVibration) {
            vibrationText.setVisibility(View.VISIBLE);
        }

        secondaryDialog.show();
        Button optionButton = secondaryDialog.findViewById(R.id.custonDialogOptions);
        if (optionButtonLabel != null) {
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setText(optionButtonLabel);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOption();
                }
            });
        }

        Button okButton = secondaryDialog.findViewById(R.id.customDialogOk);
        if (okButtonLabel != null) {
            okButton.setText(okButtonLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOk();
                }
            });
        }
        // The auto-call and vibration lines get their fonts even when they stay hidden.
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        subjectText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        autoCallText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        vibrationText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        doYouWantContinueText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        okButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        optionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }

    /**
     * Each line is only ever switched to visible. The subject gets message only for a check-in
     * alert, and the SOS line appears when the alert is not automatic. The phone-vibration line
     * appears when the alert is neither check-in nor vibration, and the repeated-alert line when
     * the silent flag is false. Example: auto false, vibration false, silent true, check-in false
     * reveals the SOS and phone-vibration lines but not the repeated-alert line, and leaves the
     * subject as laid out.
     */
    public static void showSilentVibrationDialog(final Context context, boolean isAutoAlertFromPreferences, boolean isAlertVibration, boolean isSilentAlertFlag, boolean isCheckInAlert, String message, final String okButtonLabel, final String optionButtonLabel, final DialogCallback callback) {
        secondaryDialog = new Dialog(context, R.style.dialogTheme);
        final Dialog dialog = secondaryDialog;
        secondaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        secondaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        secondaryDialog.setContentView(R.layout.silent_vibration_alert_layout);
        TextView titleText = secondaryDialog.findViewById(R.id.customDialogTitle);
        TextView subjectText = secondaryDialog.findViewById(R.id.customDialogSubject);
        TextView doYouWantContinueText = secondaryDialog.findViewById(R.id.do_you_want_continue);
        TextView sosAndSilentSOsText = secondaryDialog.findViewById(R.id.sos_and_silent_slider);
        TextView repeatedAlertText = secondaryDialog.findViewById(R.id.silent_sos_alert_duo);
        TextView phoneVibrationText = secondaryDialog.findViewById(R.id.phone_vibration);
        secondaryDialog.setCancelable(false);

        // For other alerts the subject keeps the layout's text and message is ignored.
        if (isCheckInAlert) {
            subjectText.setText(message);
        }
        if (!isAutoAlertFromPreferences) {
            sosAndSilentSOsText.setVisibility(View.VISIBLE);
        }
        if (!isCheckInAlert && !isAlertVibration) {
            phoneVibrationText.setVisibility(View.VISIBLE);
        }

        if (!isSilentAlertFlag) {
            repeatedAlertText.setVisibility(View.VISIBLE);
        }

        // Shown before the buttons are wired, with no finishing check.
        secondaryDialog.show();
        Button optionButton = secondaryDialog.findViewById(R.id.custonDialogOptions);
        if (optionButtonLabel != null) {
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setText(optionButtonLabel);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOption();
                }
            });
        }

        Button okButton = secondaryDialog.findViewById(R.id.customDialogOk);
        if (okButtonLabel != null) {
            okButton.setText(okButtonLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOk();
                }
            });
        }
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        subjectText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        sosAndSilentSOsText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        phoneVibrationText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        doYouWantContinueText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        repeatedAlertText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        okButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        optionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }

    /**
     * Unlike the other variants, each optional line is set explicitly to VISIBLE or GONE, driven
     * by AlertState and alertType, so nothing depends on the layout's default visibility.
     */
    public static void showSosSilentDialog(final Context context, String alertType, final String okButtonLabel, final String optionButtonLabel, final DialogCallback callback) {
        secondaryDialog = new Dialog(context, R.style.dialogTheme);
        final Dialog dialog = secondaryDialog;
        secondaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        secondaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        secondaryDialog.setContentView(R.layout.alert_dialog_sos_and_silent_sos_layout);
        TextView titleText = secondaryDialog.findViewById(R.id.customDialogTitle);
        TextView subjectText = secondaryDialog.findViewById(R.id.customDialogSubject);
        TextView sosAndSilent = secondaryDialog.findViewById(R.id.emergency_silent_from_sos_button);
        TextView autoCall = secondaryDialog.findViewById(R.id.sos_silent_auto_call);
        TextView vibration = secondaryDialog.findViewById(R.id.vibrate_after_silent);
        TextView keyWord = secondaryDialog.findViewById(R.id.programing_key);
        TextView doYouWantContinueText = secondaryDialog.findViewById(R.id.do_you_want_continue);
        secondaryDialog.setCancelable(false);


        // The key-word line needs an active alert whose type equals exactly one of the two listed
        // strings.
        if (AlertState.getInstance().isActive() && (((AlertState.getInstance().getAlertType().equals("EMERGENCY ALERT") || AlertState.getInstance().getAlertType().equals("SILENT ALERT"))))) {
            keyWord.setVisibility(View.VISIBLE);
        } else {
            keyWord.setVisibility(View.GONE);
        }
        // Both the auto-call and vibration lines also need shouldAllowMessage to accept alertType,
        // on top of their own AlertState flag.
        if (AlertState.getInstance().isCheckInAlert() && AlertState.getInstance().shouldAllowMessage(alertType)) {
            autoCall.setVisibility(View.VISIBLE);
        } else {
            autoCall.setVisibility(View.GONE);
        }

        if (AlertState.getInstance().isMotionAlert() && AlertState.getInstance().shouldAllowMessage(alertType)) {
            vibration.setVisibility(View.VISIBLE);
        } else {
            vibration.setVisibility(View.GONE);
        }

        // A null alertType shows this line, and so does one containing the marker; any other type
        // hides it. Example: null shows it, and a non-null type without the marker hides it.
        if (alertType != null && alertType.contains("V.ALRT")) {
            sosAndSilent.setVisibility(View.VISIBLE);
        } else if (alertType == null) {
            sosAndSilent.setVisibility(View.VISIBLE);
        } else {
            sosAndSilent.setVisibility(View.GONE);
        }

        // Shown with no finishing check, before the buttons are wired.
        secondaryDialog.show();
        Button optionButton = secondaryDialog.findViewById(R.id.custonDialogOptions);
        if (optionButtonLabel != null) {
            optionButton.setVisibility(View.VISIBLE);
            optionButton.setText(optionButtonLabel);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOption();
                }
            });
        }

        Button okButton = secondaryDialog.findViewById(R.id.customDialogOk);
        if (okButtonLabel != null) {
            okButton.setText(okButtonLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callback.onOk();
                }
            });
        }
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        subjectText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        sosAndSilent.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        autoCall.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        vibration.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        keyWord.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        doYouWantContinueText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        okButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        optionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }

    /**
     * Reaches only the dialog last stored by showPrimaryAlertDialog or showPermissionAlertDialog.
     */
    public static void dismissPrimaryDialog() {
        if (primaryDialog != null && primaryDialog.isShowing()) {
            primaryDialog.dismiss();
        }
    }

    /**
     * False when nothing has been shown yet, when the latest primary dialog was dismissed, or when
     * it was never shown because its activity was finishing.
     */
    public static boolean isPrimaryDialogShowing() {
        return primaryDialog != null && primaryDialog.isShowing();
    }
}
