// Stand-in for the platform's Connection: one party of a call on the stand-in radio.
package com.android.internal.telephony;

public abstract class Connection {
    public enum DisconnectCause { NOT_DISCONNECTED, LOCAL }

    protected final int mIndex;
    private final StandInRadio mRadio;
    Call mCall;
    DisconnectCause mCause = DisconnectCause.NOT_DISCONNECTED;

    protected Connection(StandInRadio radio, int index) {
        mRadio = radio;
        mIndex = index;
    }

    public Call.State getState() {
        synchronized (mRadio) {
            return mCall == null ? Call.State.DISCONNECTED : mCall.mState;
        }
    }

    public DisconnectCause getDisconnectCause() {
        return mCause;
    }

    public void hangup() throws CallStateException {
        mRadio.hangup(this);
    }

    /** The stand-in radio makes no conference calls, so there is none to leave. */
    public void separate() throws CallStateException {
        throw new CallStateException("not in a conference");
    }
}
