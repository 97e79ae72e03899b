package it.galremex.santorosario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallReceiver extends BroadcastReceiver {
	// One listener for the process: it tells each later change of the call state by itself.
	private static MyPhoneStateListener phoneStateListener;

	private class MyPhoneStateListener extends PhoneStateListener {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.i(">>>Broadcast", "onCallStateChanged " + state);
			switch(state){
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(">>>Broadcast", "onCallStateChanged:IDLE");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(">>>Broadcast", "onCallStateChanged:RINGING");
				// Only the ringing state reaches the activity. IDLE is only logged, so nothing
				// here restarts playback when the call ends.
				MainActivity.receiveCall();
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}


    @Override
    public void onReceive(Context context, Intent myIntent) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the first broadcast registers the listener, which then gets the current state.
        // LISTEN_CALL_STATE limits its callbacks to call state changes.
        if (phoneStateListener == null) {
            phoneStateListener = new MyPhoneStateListener();
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
