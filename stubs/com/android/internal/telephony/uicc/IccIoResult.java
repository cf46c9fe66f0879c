// Stand-in for the platform's IccIoResult: a SIM I/O answer in the form this project reads.
package com.android.internal.telephony.uicc;

public class IccIoResult {
    private final int mSw1;
    private final int mSw2;
    private final byte[] mPayload;

    public IccIoResult(int sw1, int sw2, byte[] payload) {
        mSw1 = sw1;
        mSw2 = sw2;
        mPayload = payload;
    }

    public int getsw1() {
        return mSw1;
    }

    public int getsw2() {
        return mSw2;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
