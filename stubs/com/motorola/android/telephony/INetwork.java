// Stand-in for the network binder interface that NetworkService implements.
package com.motorola.android.telephony;

import android.os.Binder;

public interface INetwork {
    int selectNetwork(boolean auto, NetworkInfoExt nwinfoExt);
    int getRawNetworkRegistrationState();
    int getRawGPRSRegistrationState();
    int queryNetworkRac();
    void requestOemStrings(int seq, String[] command);
    void queryAccessTech(int networkType);
    int AtcClearMRU();
    int AtcEditMRU(int entry, String rat, int band, int chann);
    int AtcQueryMRU();
    int AtcEditAPN(int wapn, String apnni, String apned, String apntype, int apntime);
    int AtcQueryAPN();
    int getCdmaRoamingIndicator();

    /**
     * Lacks the onTransact and asInterface that an AIDL-generated Stub would define.
     */
    abstract class Stub extends Binder implements INetwork {
    }
}
