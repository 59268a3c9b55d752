/*
 * Shows a network-loss warning as either a non-cancelable error dialog or a semi-transparent
 * overlay view, driven by the Connected and Disconnected events passed to onConnectionEvent. A
 * shared static state records which warning was last shown. The first disconnect shows the dialog,
 * pressing its button switches to the overlay and asks the listener to retry, and later
 * disconnects keep the overlay. On reconnect both are hidden and the state is reset, and if a loss
 * had been reported app-wide the app-wide state is flipped, vibration stops and a resume event is
 * fired. Phone-call state is watched from construction until releaseCallStateListener, so
 * vibration pauses during calls.
 */
package com.landavik.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landavik.R;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.LonerApplication.NetworkState;

import java.util.Timer;
import java.util.TimerTask;

import app.alert.AndroidUtility;
import app.alert.CallStateHandler;
import app.alert.CallStateListener;
import app.alert.VibrationManager;

public class NetworkStateOverlay implements CallStateHandler {

    /**
     * Tracks which warning has been shown; NotInformed means no loss has been shown yet, so a
     * Connected event in that state counts as the initial connect.
     */
    private enum OverlayState { 
        ShowNetworkErrorDialog,
        ShowNetworkOverlay, 
        NotInformed 
    }
    
    private enum OverlayMode {
        IMMEDIATELY,
        DELAYED  
    }
    
    /**
     * Static, so every instance shares it, and each new instance resets it to NotInformed in its
     * constructor.
     */
    private static OverlayState currentState = OverlayState.NotInformed;
    /**
     * In DELAYED mode onConnectionEvent drops Disconnected events, so only a direct
     * handleDisconnected call reacts; nothing here sets IMMEDIATELY again on an existing instance.
     */
    private OverlayMode overlayMode = OverlayMode.IMMEDIATELY;
    private Context context = null;
    private NetworkOverlayListener listener;
    private Dialog networkDialog;
    private View overlayView;
    /**
     * True between onPhoneCallInitiated and onPhoneCallEnded; it suppresses the single vibration
     * given when the dialog is built.
     */
    private boolean paused = false;
    private CallStateListener callStateListener;
    
    public NetworkStateOverlay(Context context, View overlay, NetworkOverlayListener handler) {
        this.context = context;
        listener = handler;
        currentState = OverlayState.NotInformed;
        overlayMode = OverlayMode.IMMEDIATELY;
        networkDialog = null;
        overlayView = overlay;

        // Listening starts in the constructor and runs until releaseCallStateListener is called.
        callStateListener = new CallStateListener(this);
        callStateListener.startListening();
    }

    /**
     * Example: after a disconnect showed the dialog and the app-wide state became
     * kNetworkLostInformed, this flips it to kNetworkResumeInformed, stops vibration and fires the
     * resume event; in every case hideAll then runs and resets currentState.
     */
    private void handleConnected() {
        if (currentState == OverlayState.NotInformed) {
            // initial connect, do nothing
        } else if(LonerApplication.getNetworkState() == NetworkState.kNetworkLostInformed) {//resume in previous state
            LonerApplication.setNetworkState(NetworkState.kNetworkResumeInformed);
            VibrationManager.finishVibration();
            ActivityLauncher.fireNetworkResumed(LonerApplication.getAppContext(), LonerApplication.getCurrentActivityClass());
        }

        // hide overlay and dialog
        hideAll();
        
    }
    
    public void onConnectionEvent(NetworkEvent event) {
        switch(event) {
            case Connected:
            handleConnected();                
            break;
            case Disconnected:
            // A Disconnected event in DELAYED mode is dropped here with no state change.
            if(overlayMode == OverlayMode.IMMEDIATELY) {
                handleDisconnected();
            }
            break;
        }
    }

    /**
     * Returns early when no MonitoringActivity instance exists or the dialog is already showing.
     * The dialog is built, and show is called, only when networkDialog is null, so an existing
     * dialog that is not showing is not shown again.
     */
    private void showNetworkErrorDialog() {
        if(MonitoringActivity.getInstance() == null) {
            return;
        }        
        if (networkDialog != null && networkDialog.isShowing()){
            //If dialog is already present, no need to enter in this block...
            return;
        }        
      
        if (networkDialog == null) {
            networkDialog = new Dialog(context, R.style.dialogTheme);
            networkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
            networkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            networkDialog.setCancelable(false);//doesn't respond to BACK key press
            networkDialog.setContentView(R.layout.alert_dialog_layout);
            Button alertDone = networkDialog.findViewById(R.id.customDialogOk);
            ((TextView) networkDialog.findViewById(R.id.customDialogTitle)).setTypeface(AndroidUtility.getOpenSansSemiboldTypeface(context));
            ((TextView) networkDialog.findViewById(R.id.customDialogSubject)).setTypeface(AndroidUtility.getOpenSansRegularTypeface(context));
            ((TextView) networkDialog.findViewById(R.id.customDialogTitle)).setText(AndroidUtility.getStringResource(R.string.cant_connect_network, context));
            ((TextView) networkDialog.findViewById(R.id.customDialogSubject)).setText(AndroidUtility.getStringResource(R.string.network_connection_lost_notification, context));
            alertDone.setTypeface(AndroidUtility.getOpenSansRegularTypeface(context));

            // The overlay is shown before the dialog is dropped, which sets currentState to
            // ShowNetworkOverlay; the next handleDisconnected therefore shows the overlay instead
            // of a new dialog.
            alertDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOverlayDelayed();//show background
                    if (networkDialog != null) {
                        networkDialog.dismiss();
                    }
                    networkDialog = null;
                    
                    listener.onRetryRequested();
                }
            });
        
            // The loss is reported only on the transition from kNetworkResumeInformed, so building
            // the dialog again while already lost fires no second event or vibration.
            if (LonerApplication.getNetworkState() == NetworkState.kNetworkResumeInformed) {
                LonerApplication.setNetworkState(NetworkState.kNetworkLostInformed);
                ActivityLauncher.fireNetworkLost(context, LonerApplication.getCurrentActivityClass());
                if(!paused) {
                    VibrationManager.vibrateOnce();
                }
            }
            // Any exception from show is caught and ignored, and networkDialog keeps its
            // reference.
            try{
              networkDialog.show();
            }catch(Exception e){
            }    
        }
    }
    
    /**
     * The state is set even when there is no overlay view; alpha and visibility change only from
     * GONE, so an INVISIBLE view is left as it is.
     */
    private void showNetworkOverlay() {
        currentState = OverlayState.ShowNetworkOverlay;
        if(overlayView != null) {
            if(overlayView.getVisibility() == View.GONE) {
                overlayView.setAlpha(0.80f);
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * The dialog reference is dropped only if it was showing, onOverlayHidden fires only when the
     * overlay was visible, and the state is reset in all cases.
     */
    public void hideAll() {
        
        if(networkDialog != null && networkDialog.isShowing()) {
            networkDialog.dismiss();
            networkDialog = null;
        }
        
        if(overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.GONE);
            listener.onOverlayHidden();
        }
        
        currentState = OverlayState.NotInformed;
    }

    public void showOverlayDelayed() {
        Timer notificationDelayTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                notificationDelayTimer.cancel();
            }
        };
        // schedule the task, which only ends its timer, to run after one second
        notificationDelayTimer.schedule(timerTask, 1000L);
        // The overlay is shown at once. The timer task does nothing else, so the delay has no
        // effect on it.
        showNetworkOverlay();
    }

    public void setDelayedMode() {
        overlayMode = OverlayMode.DELAYED;
    }
    
    /**
     * Example: from NotInformed a disconnect shows the dialog and sets ShowNetworkErrorDialog;
     * after the dialog button sets ShowNetworkOverlay, the next disconnect just reshows the
     * overlay.
     */
    public void handleDisconnected() {
        switch(currentState) {
            case ShowNetworkOverlay:
            showNetworkOverlay();
            break;
            case NotInformed:
            case ShowNetworkErrorDialog:
            currentState = OverlayState.ShowNetworkErrorDialog;
            showNetworkErrorDialog();
            break;
        }
    }

    public enum NetworkEvent {
        Connected,
        Disconnected
    }
    
    public interface NetworkOverlayListener {
        void onRetryRequested();

        void onOverlayHidden();
    }


    /**
     * Stops the listening begun in the constructor; a second call does nothing because the field
     * is then null.
     */
    public void releaseCallStateListener() {
        if (callStateListener != null) {
            callStateListener.stopListening();
            callStateListener = null;
        }
    }


    @Override
    public void onPhoneCallEnded() {
        paused = false;
        // Repeating vibration resumes only if a loss was reported app-wide and this overlay has
        // shown a warning.
        if(LonerApplication.getNetworkState() == NetworkState.kNetworkLostInformed && currentState != OverlayState.NotInformed) {
            VibrationManager.startRepeatingVibration();
        }
    }

    @Override
    public void onPhoneCallInitiated() {
        // Stops any vibration and marks a call in progress, which blocks the dialog's single
        // vibration until the call ends.
        paused = true;
        VibrationManager.finishVibration();
    }
}
