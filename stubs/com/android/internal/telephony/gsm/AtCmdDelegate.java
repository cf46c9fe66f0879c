// Stand-in for the platform's AT command delegate: the default phone's network state, OEM
// unsolicited messages and registration states, served by the stand-in radio.
package com.android.internal.telephony.gsm;

import android.os.Handler;
import android.os.Message;

import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.StandInRadio;

public class AtCmdDelegate {
    private static final AtCmdDelegate sInstance = new AtCmdDelegate();

    public static AtCmdDelegate instance() {
        return sInstance;
    }

    private static StandInRadio radio() {
        return (StandInRadio) PhoneFactory.getDefaultPhone();
    }

    public void registerForNetworkStateChanged(Handler h, int what, Object obj) {
        radio().networkStateRegistrants.add(h, what, obj);
    }

    public void unregisterForNetworkStateChanged(Handler h) {
        radio().networkStateRegistrants.remove(h);
    }

    public void registerForOemUnsol(Handler h, int what, Object obj) {
        radio().oemUnsolRegistrants.add(h, what, obj);
    }

    public void unregisterForOemUnsol(Handler h) {
        radio().oemUnsolRegistrants.remove(h);
    }

    public void getRegistrationState(Message response) {
        StandInRadio.answer(response, radio()::registration);
    }

    public void getGPRSRegistrationState(Message response) {
        StandInRadio.answer(response, radio()::registration);
    }
}
