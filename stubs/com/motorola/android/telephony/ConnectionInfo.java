// Stand-in for the client's view of a call party: its call index and state.
package com.motorola.android.telephony;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallStateException;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.cdma.CdmaConnection;
import com.android.internal.telephony.gsm.GsmConnection;

public class ConnectionInfo {
    private int mCallIndex = -1;
    private final Call.State mState;

    public ConnectionInfo(Connection conn) {
        try {
            mCallIndex = conn instanceof GsmConnection ? ((GsmConnection) conn).getGSMIndex()
                    : ((CdmaConnection) conn).getConnectionIndex();
        } catch (CallStateException e) {
            // no index yet
        }
        mState = conn.getState();
    }

    public int getCallIndex() {
        return mCallIndex;
    }

    public Call.State getState() {
        return mState;
    }

    @Override
    public String toString() {
        return "call " + mCallIndex + " " + mState;
    }
}
