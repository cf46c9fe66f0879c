// Stand-in for the client's call forwarding record: what it sets and what a query reports.
package com.motorola.android.telephony;

public class CallForwardInfo {
    public int status;
    public int reason;
    public String number;
    public int timeSeconds;

    public CallForwardInfo() {
    }

    public CallForwardInfo(com.android.internal.telephony.CallForwardInfo cf) {
        status = cf.status;
        reason = cf.reason;
        number = cf.number;
        timeSeconds = cf.timeSeconds;
    }
}
