/*
 * Sets up a binder service that hands out four sub-services and sends their results to the
 * callbacks that clients register. onCreate starts a private HandlerThread first and then builds
 * the network, voice call, supplementary and SIM card objects, passing each of them this service.
 * Through this service they can reach that thread's looper with getServiceLooper, the live
 * callback list with getCallbacks, and onComplete for reporting. The binder stub only returns
 * those objects, so its getters give null until onCreate has run. onDestroy tears down the
 * network, voice call and supplementary objects before it quits the thread.
 */
package com.motorola.phoneaddons;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.android.telephony.IAtCmdService;
import com.motorola.android.telephony.IAtCmdServiceCallback;
import com.motorola.android.telephony.INetwork;
import com.motorola.android.telephony.ISimCardService;
import com.motorola.android.telephony.ISupplementaryService;
import com.motorola.android.telephony.IVoiceCall;

import java.util.Vector;

/**
 * The service that the AT command processor binds to: it hands out the network, voice call,
 * supplementary service and SIM card services, and reports their answers to every registered
 * callback.
 */
public class AtCmdService extends Service {
    private static final String TAG = "AtCmdService";

    /**
     * A Vector, so add and remove from binder threads lock the vector itself. onComplete takes the
     * same lock while it iterates, so a registration made during a broadcast waits until that
     * broadcast ends.
     */
    private final Vector<IAtCmdServiceCallback> mCallbacks = new Vector<IAtCmdServiceCallback>();
    /**
     * Created and started in onCreate and quit in onDestroy. Its looper is handed out by
     * getServiceLooper.
     */
    private HandlerThread mThread;
    private NetworkService mNetwork;
    private VoiceCallService mVoiceCall;
    private SupplementaryService mSupplementary;
    private SimCardService mSimCard;

    /**
     * The getters hand out the objects built in onCreate as they are, with no check and no copy.
     */
    private final IAtCmdService.Stub mBinder = new IAtCmdService.Stub() {
        // Vector.add keeps duplicates, so a callback registered twice gets each report twice.
        // Vector.remove drops only the first of them.
        public void registerCallback(IAtCmdServiceCallback callback) {
            mCallbacks.add(callback);
        }

        public void unregisterCallback(IAtCmdServiceCallback callback) {
            mCallbacks.remove(callback);
        }

        public INetwork getNetwork() {
            return mNetwork;
        }

        public IVoiceCall getVoiceCall() {
            return mVoiceCall;
        }

        public ISupplementaryService getSupplementaryService() {
            return mSupplementary;
        }

        public ISimCardService getSimCardService() {
            return mSimCard;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread is started before the sub-services are built, so a constructor that calls
        // getServiceLooper gets a looper rather than null.
        mThread = new HandlerThread(TAG);
        mThread.start();
        mNetwork = new NetworkService(this);
        mVoiceCall = new VoiceCallService(this);
        mSupplementary = new SupplementaryService(this);
        mSimCard = new SimCardService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The thread is quit only after these calls, so a service tearing down can still rely on
        // its looper.
        mNetwork.onDestroy();
        mVoiceCall.onDestroy();
        mSupplementary.onDestroy();
        mThread.quit();
        super.onDestroy();
    }

    public Looper getServiceLooper() {
        return mThread.getLooper();
    }

    /**
     * Returns the live vector, not a copy. Any caller that iterates over it should hold its lock,
     * as onComplete does, or a concurrent register can throw ConcurrentModificationException.
     */
    public Vector<IAtCmdServiceCallback> getCallbacks() {
        return mCallbacks;
    }

    /** Reports a command's result to every registered callback. */
    public void onComplete(int command, int subCommand, int result) {
        // The lock keeps registerCallback and unregisterCallback from changing the vector in the
        // middle of the loop.
        synchronized (mCallbacks) {
            for (IAtCmdServiceCallback callback : mCallbacks) {
                try {
                    callback.onComplete(command, subCommand, result);
                } catch (RemoteException e) {
                    Log.d(TAG, "exception=" + e);
                }
            }
        }
    }
}
