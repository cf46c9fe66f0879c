// Stand-in for the client's AKA authentication result.
package com.motorola.android.telephony;

public class AkaAuthResult {
    public enum Status { SUCCESS, FAILURE }

    public final Status status;
    /** 0 success, 4 synchronisation failure (then auts is set). */
    public final int failureCause;
    public final byte[] ck;
    public final byte[] ik;
    public final byte[] kc;
    public final byte[] res;
    public final byte[] auts;

    public AkaAuthResult(Status status, int failureCause, byte[] ck, byte[] ik, byte[] kc, byte[] res,
            byte[] auts) {
        this.status = status;
        this.failureCause = failureCause;
        this.ck = ck;
        this.ik = ik;
        this.kc = kc;
        this.res = res;
        this.auts = auts;
    }
}
