/*
 * Shows one blocking progress dialog while requests run and removes it when they finish. Builds a
 * themed alert dialog with up to two buttons whose clicks go to hooks that subclasses override,
 * and can close a fixed set of monitoring-related screens. The progressDialog and progressMessage
 * fields are shared: onProgress sets both, while onSuccess, onError and dismissProgress dismiss
 * only when a message has been recorded, then drop the reference. onCreate must run before
 * logAnalyticsEvent, because onCreate is where the analytics instance is obtained. A tap outside a
 * focused text field clears its focus and hides the keyboard.
 */
package com.landavik.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landavik.R;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.LonerApplication;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.LogFacade;
import app.countdown.RequestCallback;
import app.logging.LogFiles;

public class BaseActivity extends Activity implements RequestCallback {

	/**
	 * At most one progress dialog is held; the field is null when none is up or after a dismissal
	 * path has cleared it.
	 */
	private Dialog progressDialog;
	private Dialog alertDialog = null;
	/**
	 * Holds the last text passed to onProgress. A null value makes isProgressShowing report false
	 * and stops onSuccess, onError and dismissProgress from dismissing.
	 */
	private String progressMessage;
	/**
	 * Assigned in onCreate; logAnalyticsEvent dereferences it, so calling that method before
	 * onCreate throws.
	 */
	FirebaseAnalytics analytics;

	@Override
	public void onProgress(int reqcode, String progressString) {
		// Stored before the early return, so a null message also disables the later dismissal
		// checks.
		progressMessage = progressString;

		// An old dialog is replaced, never stacked: two onProgress calls in a row leave only the
		// second dialog on screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// A null message or request code 2 only removes the old dialog and shows nothing new.
		if (progressMessage == null || reqcode == 2) {
			return;
		}

		progressDialog = new Dialog(this, R.style.dialogTheme);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparency_colour)));
		// Back presses and outside touches do not close it, so the user closes it with the cancel
		// button.
		progressDialog.setCancelable(false);
		progressDialog.setContentView(R.layout.progress_dialogs);
		Button buttonCancel = progressDialog.findViewById(R.id.cancelButton);
		TextView messageBox = progressDialog.findViewById(R.id.progressText);
		messageBox.setTypeface(getRegularFont());
		messageBox.setText(progressMessage);

		if (reqcode == 3 || reqcode != 3) {
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field is cleared before the hook runs, so isProgressShowing is false
					// inside onProgressCancelled and the hook may start a new progress dialog.
					progressDialog.dismiss();
					progressDialog = null;
					onProgressCancelled();
				}
			});
		}

		progressDialog.show();
	}

	@Override
	public void onError(int reqcode, String error, String errorCode,
						String errorDescription) throws JSONException {
		// Failures from dismiss are swallowed and the finally block clears the field, so the field
		// is null after every onError call.
		try {
			if (progressDialog != null && progressDialog.isShowing() && progressMessage != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {

		} finally {
			progressDialog = null;
		}
	}

	public void logDebug(String msg) {
		Log.d("Loner Mobile", msg);
	}

	@Override
	public void onSuccess(int iRequestCode, JSONObject oResponse, String sIdentifier) {

		// Unlike onError, the field is cleared only when both a message and a dialog exist. An
		// IllegalArgumentException from dismiss is logged instead of being thrown.
		if (progressMessage != null && progressDialog != null) {
			{
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					LogFacade.logWithContext(BaseActivity.this, "BaseActivity :: onSuccess :: iIllegalArgumentException :" + e);
				} finally {
					progressDialog = null;
				}
			}
		}
	}

	/**
	 * Cancels all notifications through ActivityLauncher. Then, for each listed screen whose
	 * static accessor returns an instance, it logs and finishes that screen. Each finish has its
	 * own try, so one failure does not stop the rest.
	 */
	public void closeMonitoringScreens() {

		ActivityLauncher.cancelAllNotifications();

		if (ChangeConfigurationActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. Configuration screen in front so closing it");
				ChangeConfigurationActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (ServerPushNotificationConfiguration.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. ServerPushNotificationConfiguration screen in front so closing it");
				ServerPushNotificationConfiguration.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (DuoDevicesActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. DuoDevicesActivity screen in front so closing it");
				DuoDevicesActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (AlertHistoryActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. AlertHistoryActivity screen in front so closing it");
				AlertHistoryActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (ChangeLanguageActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. ChangeLanguageActivity screen in front so closing it");
				ChangeLanguageActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (SettingActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. SettingActivity  screen in front so closing it");
				SettingActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		// This screen exposes getActiveInstance instead of getInstance; the same check-then-finish
		// pattern applies.
		if (PrivacyPolicyActivity.getActiveInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. Privacy Policy   screen in front so closing it");
				PrivacyPolicyActivity.getActiveInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (IntroductionActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. Introduction screen in front so closing it");
				IntroductionActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (SetRepeatActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. SetRepeation screen in front so closing it");
				SetRepeatActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (SetTimerActivity.getInstance() != null) {
			try {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity ::clearAllTheOtherScreensOfMonitoringOverlayIfActive.. Timer screen in front so closing it");
				SetTimerActivity.getInstance().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Only one alertDialog is tracked, so each call replaces the previous reference.
	 * setDialogSubject and setDialogTitle act on the newest dialog and throw if none has been
	 * created. Each dialog's buttons dismiss that dialog itself.
	 */
	public Dialog createAlertDialog(final String className,
									final DialogType dialogType,
									String title,
									String subject,
									String button1Caption, String button2Caption, boolean showDialog,
									boolean isCancelable) {
		final Dialog dialog = alertDialog = new Dialog(this, R.style.dialogTheme);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparency_colour)));
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When isCancelable is false, the user can close the dialog only through a visible button,
		// so at least one caption is needed for that.
		alertDialog.setCancelable(isCancelable);
		alertDialog.setContentView(R.layout.alert_dialog_layout);

		Button buttonOk = alertDialog.findViewById(R.id.customDialogOk);

		Button buttonOptions = alertDialog.findViewById(R.id.custonDialogOptions);

		((TextView) alertDialog.findViewById(R.id.customDialogTitle)).setTypeface(getSemiboldFont());
		((TextView) alertDialog.findViewById(R.id.customDialogSubject)).setTypeface(getRegularFont());
		buttonOk.setTypeface(getRegularFont());
		buttonOptions.setTypeface(getRegularFont());


		((TextView) alertDialog.findViewById(R.id.customDialogTitle)).setText(title);
		((TextView) alertDialog.findViewById(R.id.customDialogSubject)).setText(subject);

		// A null caption hides its button with GONE, so the layout closes the gap. For example,
		// SilentAlertActivity passes null as the second caption to get a single button.
		if (null != button1Caption) {
			buttonOk.setText(button1Caption);
			buttonOk.setVisibility(View.VISIBLE);
		} else {
			buttonOk.setVisibility(View.GONE);
		}

		if (null != button2Caption) {
			buttonOptions.setText(button2Caption);
			buttonOptions.setVisibility(View.VISIBLE);
		} else {
			buttonOptions.setVisibility(View.GONE);
		}

		// The hook runs before dismiss inside one try, so if onDialogOkClicked throws, the
		// exception is swallowed and the dialog stays open.
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				LogFiles.debugLog("Loner", className + " :: dialogOkButton");

				try {
					onDialogOkClicked(dialogType);
					dialog.dismiss();

				} catch (Exception e) {

				}
			}
		});

		// Works like the OK button but calls the options hook; a hook that throws leaves the
		// dialog showing.
		buttonOptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				LogFacade.logWithContext(BaseActivity.this, "BaseActivity :: dialogOptionsButton");

				try {
					onDialogOptionsClicked(dialogType);
					dialog.dismiss();
				} catch (Exception e) {

				}
			}
		});


		// With showDialog false, the caller gets a fully configured dialog that is not shown and
		// must call show on it.
		if (showDialog) {
			alertDialog.show();
		}

		return alertDialog;
	}

	/**
	 * These are empty hooks. Subclasses override them and receive the DialogType that was passed
	 * to createAlertDialog.
	 */
	protected void onDialogOkClicked(DialogType dialogType) {

	}

	protected void onDialogOptionsClicked(DialogType dialogType) {

	}

	/**
	 * Called only after the cancel button has dismissed the progress dialog and cleared the field.
	 */
	protected void onProgressCancelled() {

	}

	/**
	 * Same steps as onError, for subclasses that need to close progress without an error callback.
	 */
	protected void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing() && progressMessage != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {

		} finally {
			progressDialog = null;
		}
	}


	/**
	 * Nothing is cached: each call builds a new Typeface from the asset file.
	 */
	protected Typeface getLightFont() {
		return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
	}

	protected Typeface getRegularFont() {
		return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
	}

	protected Typeface getSemiboldFont() {

		return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
	}

	/**
	 * Requires a recorded message as well as a showing dialog, matching the dismissal checks.
	 */
	protected boolean isProgressShowing() {
		return progressDialog != null && progressDialog.isShowing() && progressMessage != null;
	}

	/**
	 * Sends the message as the description parameter of the named analytics event.
	 */
	public void logAnalyticsEvent(String event, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("description", message);
		analytics.logEvent(event, bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = FirebaseAnalytics.getInstance(this);
		// Each screen creation marks the app visible; nothing in this class sets it back.
		LonerApplication.setAppVisible(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down, if an EditText has focus and the touch lands outside its visible
		// bounds, focus is dropped and the keyboard is hidden. For example, a tap on a button
		// below the field closes the keyboard.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		// The event is always passed on, so the tapped view still receives its click.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Passed from createAlertDialog to the click hooks so that one subclass can tell its dialogs
	 * apart.
	 */
	enum DialogType {
		LMNetworkDialog,
		LMServiceCompletionDialog,
		LMDefaultDialog
	}

	protected void setDialogSubject(String subject) {

		((TextView) alertDialog.findViewById(R.id.customDialogSubject)).setText(subject);
	}

	protected void setDialogTitle(String title) {
		((TextView) alertDialog.findViewById(R.id.customDialogTitle)).setText(title);
	}

}
