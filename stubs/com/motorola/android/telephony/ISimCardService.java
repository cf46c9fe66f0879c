// Stand-in for the SIM card binder interface that SimCardService implements.
package com.motorola.android.telephony;

import android.os.Binder;

public interface ISimCardService {
    String getSimStatus();
    boolean getReadPlmnModeFlag();
    int simIO(int command, int fileid, String path, int p1, int p2, int p3, byte[] data, String pin2);
    int supplyPIN(int type, String pin, String newpin);
    int changePIN(int type, String pin, String newpin);
    String getSimType();
    int retrieveSimAppIds();
    int openSimSession(String appid);
    int closeSimSession(String sessionid);
    int gsmAuthentication(byte[] rand);
    int akaAuthentication(byte[] rand, byte[] autn);
    int AtcAccessGenericSIM(int len, byte[] command);

    /**
     * Lacks the onTransact and asInterface that an AIDL-generated Stub would define.
     */
    abstract class Stub extends Binder implements ISimCardService {
    }
}
