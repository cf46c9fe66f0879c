package com.motorola.phoneaddons;

import android.net.Uri;
import android.util.Log;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallStateException;
import com.android.internal.telephony.Phone;

/** The call actions that VoiceCallService runs on the phone. */
public class PhoneUtils {
    private static final String TAG = "PhoneUtils";

    static final int CALL_STATUS_DIALED = 0;
    static final int CALL_STATUS_FAILED = 2;

    /** Dials the number; CALL_STATUS_DIALED, or CALL_STATUS_FAILED when the phone refuses it. */
    static int placeCall(Phone phone, String number, Uri contactRef) {
        try {
            phone.dial(number);
            return CALL_STATUS_DIALED;
        } catch (CallStateException e) {
            Log.w(TAG, "placeCall: " + e);
            return CALL_STATUS_FAILED;
        }
    }

    /** Hangs up the ringing call, else the foreground one, else the background one. */
    static boolean hangup(Phone phone) {
        for (Call call : new Call[] {phone.getRingingCall(), phone.getForegroundCall(),
                phone.getBackgroundCall()}) {
            if (!call.isIdle()) {
                try {
                    call.hangup();
                    return true;
                } catch (CallStateException e) {
                    Log.w(TAG, "hangup: " + e);
                    return false;
                }
            }
        }
        return false;
    }

    static void answerCall(Phone phone) {
        try {
            phone.acceptCall();
        } catch (CallStateException e) {
            Log.w(TAG, "answerCall: " + e);
        }
    }

    static void setMute(Phone phone, boolean muted) {
        phone.setMute(muted);
    }

    static boolean getMute(Phone phone) {
        return phone.getMute();
    }
}
