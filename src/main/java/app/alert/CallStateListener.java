/*
 * Forwards phone call state changes to a CallStateHandler. startListening registers with the
 * system TelephonyManager, onCallStateChanged turns each state into a handler call, and
 * stopListening unregisters. stopListening uses the manager that startListening fetched, so it
 * must come after it.
 */
package app.alert;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.landavik.utils.LonerApplication;

/**
 * This class manages the telephony call state based on the TelephonyManager class
 */
public class CallStateListener extends PhoneStateListener {

	private TelephonyManager	telephonyManager;
	private CallStateHandler handler;

	public CallStateListener(CallStateHandler handler)
	{

		this.setHandler(handler);
	}

	public void setHandler(CallStateHandler handler){

		this.handler = handler;
	}


	public void startListening(){

		
		telephonyManager = (TelephonyManager) LonerApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);

	}
	
	
	public void stopListening(){
		 telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);  
	 }
	

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);


		// With no handler, state changes are dropped; setHandler can attach one later.
		if(handler==null ){

			return;
			
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			handler.onPhoneCallEnded();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			handler.onPhoneCallInitiated();
			break;
		// Ringing and off-hook both report onPhoneCallInitiated, so the handler cannot tell them
		// apart.
		case TelephonyManager.CALL_STATE_RINGING:
			handler.onPhoneCallInitiated();
			break;
		}


	}

}
