// Stand-in for the platform's Call: the connections that the stand-in radio holds in one call.
package com.android.internal.telephony;

import java.util.ArrayList;
import java.util.List;

public class Call {
    public enum State { IDLE, ACTIVE, HOLDING, INCOMING, DISCONNECTING, DISCONNECTED }

    final State mState;
    final List<Connection> mConnections = new ArrayList<Connection>();
    private final StandInRadio mRadio;

    Call(StandInRadio radio, State state) {
        mRadio = radio;
        mState = state;
    }

    public List<Connection> getConnections() {
        synchronized (mRadio) {
            return new ArrayList<Connection>(mConnections);
        }
    }

    public boolean isIdle() {
        return getConnections().isEmpty();
    }

    /** Hangs up each of its connections. */
    public void hangup() throws CallStateException {
        for (Connection c : getConnections()) {
            c.hangup();
        }
    }
}
