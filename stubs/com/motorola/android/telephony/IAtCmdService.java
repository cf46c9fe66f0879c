// Stand-in for the AT command service's binder interface: what AtCmdService hands to the client.
package com.motorola.android.telephony;

import android.os.Binder;
import android.os.IBinder;

public interface IAtCmdService {
    void registerCallback(IAtCmdServiceCallback callback);
    void unregisterCallback(IAtCmdServiceCallback callback);
    INetwork getNetwork();
    IVoiceCall getVoiceCall();
    ISupplementaryService getSupplementaryService();
    ISimCardService getSimCardService();

    abstract class Stub extends Binder implements IAtCmdService {
        /** The service as its client in the same process sees it. */
        public static IAtCmdService asInterface(IBinder binder) {
            return (IAtCmdService) binder;
        }
    }
}
