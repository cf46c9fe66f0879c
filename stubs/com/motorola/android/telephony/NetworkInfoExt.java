// Stand-in for the client's description of a network to select.
package com.motorola.android.telephony;

public class NetworkInfoExt {
    private final String mAlphaLong;
    private final String mAlphaShort;
    private final String mNumeric;

    public NetworkInfoExt(String alphaLong, String alphaShort, String numeric) {
        mAlphaLong = alphaLong;
        mAlphaShort = alphaShort;
        mNumeric = numeric;
    }

    public String getOperatorAlphaLong() {
        return mAlphaLong;
    }

    public String getOperatorAlphaShort() {
        return mAlphaShort;
    }

    public String getOperatorNumeric() {
        return mNumeric;
    }
}
