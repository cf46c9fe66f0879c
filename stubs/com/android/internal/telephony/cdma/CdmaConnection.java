// Stand-in for the platform's CdmaConnection: a call party on a CDMA stand-in radio.
package com.android.internal.telephony.cdma;

import com.android.internal.telephony.CallStateException;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.StandInRadio;

public class CdmaConnection extends Connection {
    public CdmaConnection(StandInRadio radio, int index) {
        super(radio, index);
    }

    public int getConnectionIndex() throws CallStateException {
        return mIndex;
    }
}
