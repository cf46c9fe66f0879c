// Stand-in for the platform's GsmConnection: a call party on a GSM stand-in radio.
package com.android.internal.telephony.gsm;

import com.android.internal.telephony.CallStateException;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.StandInRadio;

public class GsmConnection extends Connection {
    public GsmConnection(StandInRadio radio, int index) {
        super(radio, index);
    }

    public int getGSMIndex() throws CallStateException {
        return mIndex;
    }
}
