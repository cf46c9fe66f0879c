// Stand-in for the client's GSM authentication result.
package com.motorola.android.telephony;

public class GsmAuthResult {
    public final byte[] sres;
    public final byte[] kc;

    public GsmAuthResult(byte[] sres, byte[] kc) {
        this.sres = sres;
        this.kc = kc;
    }
}
