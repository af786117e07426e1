/*
 * Translates telephony call-state changes into ICallStateListener callbacks: idle goes to onIdle,
 * off-hook to onOffHook and ringing to onCall. The incoming number is not passed on, and any other
 * state value calls nothing.
 */
package com.garrorel.pcradiq.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallListener extends PhoneStateListener {

    ICallStateListener listener;

    /**
     * The listener must be non-null, since every known state change is forwarded to it.
     */
    public CallListener(ICallStateListener listen) {
        listener = listen;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                listener.onIdle();
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                listener.onOffHook();
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                listener.onCall();
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
