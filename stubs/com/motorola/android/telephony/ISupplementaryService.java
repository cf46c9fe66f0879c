// Stand-in for the supplementary service binder interface that SupplementaryService implements.
package com.motorola.android.telephony;

import android.os.Binder;

public interface ISupplementaryService {
    int setFacilityLock(String facility, boolean lockState, String password, int serviceClass);
    int queryFacilityLock(String facility, String password, int serviceClass);
    int changeFacilityLockPIN(String facility, String oldPin, String newPin);
    int setCallWaiting(boolean on);
    int queryCallWaiting();
    int setLineIdentification(int what, int value);
    int queryLineIdentification(int what);
    int setCallForward(int action, CallForwardInfo cf);
    int queryCallForward(int reason);

    /**
     * Lacks the onTransact and asInterface that an AIDL-generated Stub would define.
     */
    abstract class Stub extends Binder implements ISupplementaryService {
    }
}
