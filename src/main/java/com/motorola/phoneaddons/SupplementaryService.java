/*
 * Passes supplementary-service requests (facility locks, call waiting, caller ID display and call
 * forwarding) from a binder stub to the default Phone, and reports their outcomes back through
 * AtCmdService. Each public request method starts an asynchronous Phone operation, tags it with a
 * message code and returns at once. It returns 0 when the request was issued and -1 when it was
 * rejected locally or the Phone could not start it. The Phone later delivers the tagged message to
 * MyHandler on the AtCmdService looper. MyHandler turns each code into an onComplete call with a
 * fixed pair of numbers and a result value, using -1 on error; a successful call-forward query
 * goes straight to every registered callback instead.
 */
package com.motorola.phoneaddons;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.motorola.android.telephony.CallForwardInfo;
import com.motorola.android.telephony.IAtCmdServiceCallback;
import com.motorola.android.telephony.ISupplementaryService;

import java.util.ArrayList;
import java.util.Vector;

public class SupplementaryService extends ISupplementaryService.Stub {
    /**
     * Shared by all request methods; the message code alone tells MyHandler which request a
     * completion belongs to.
     */
    private Handler mHandler;
    AtCmdService mAtcmd;
    /**
     * Fetched once when the object is built, so every request goes to that default phone.
     */
    Phone mPhone = PhoneFactory.getDefaultPhone();

    public SupplementaryService(AtCmdService atcmd) {
        mAtcmd = atcmd;
        // Bound to the AtCmdService looper, so completions run on that thread and not on the
        // binder thread that issued the request.
        mHandler = new MyHandler(atcmd.getServiceLooper());
    }

    /**
     * Returns -1 only when the Phone's setFacilityLock returns false. The outcome arrives later as
     * code 900 and is reported as onComplete(5000, 100, 0), or with -1 if the operation failed.
     */
    public int setFacilityLock(String facility, boolean lockState,
            String password, int serviceClass) {
        int ret = 0;
        boolean res = mPhone.setFacilityLock(facility, lockState,
                password, serviceClass, mHandler.obtainMessage(900, null));
        if (res == false) ret = -1;
        return ret;
    }

    /**
     * The query answer arrives as code 1000, and the first int of the result is reported as
     * onComplete(5000, 200, value).
     */
    public int queryFacilityLock(String facility, String password, int serviceClass) {
        int ret = 0;
        boolean res = mPhone.queryFacilityLock(facility, password, serviceClass,
                mHandler.obtainMessage(1000, null));
        if (res == false) ret = -1;
        return ret;
    }

    /**
     * Routed to changeBarringPassword. Completion code 1100 maps to onComplete(5000, 300, ...).
     */
    public int changeFacilityLockPIN(String facility, String oldPin, String newPin) {
        int ret = 0;
        boolean res = mPhone.changeBarringPassword(facility, oldPin, newPin,
                mHandler.obtainMessage(1100, null));
        if (res == false) ret = -1;
        return ret;
    }

    /**
     * Always returns 0 because the Phone call gives no status here. Failure shows up only as
     * onComplete(3000, 100, -1).
     */
    public int setCallWaiting(boolean on) {
        Log.i("SupplementaryService", "on=" + on);
        mPhone.setCallWaiting(on, mHandler.obtainMessage(500));
        return 0;
    }

    /**
     * Always returns 0. The status comes back later through code 600.
     */
    public int queryCallWaiting() {
        Log.i("SupplementaryService", "");
        mPhone.getCallWaiting(mHandler.obtainMessage(600));
        return 0;
    }

    /**
     * Only what == 1000 reaches the Phone, and value is passed unchanged to
     * setOutgoingCallerIdDisplay. The value 2000 and any other code return -1 without any call.
     */
    public int setLineIdentification(int what, int value) {
        Log.i("SupplementaryService", "what=" + what + ", value=" + value);

        int ret = 0;

        switch (what) {
        case 1000:
            mPhone.setOutgoingCallerIdDisplay(value, mHandler.obtainMessage(200));
            break;
        case 2000:
        default:
            ret = -1;
            break;
        }

        return ret;
    }

    /**
     * 1000 queries the outgoing caller-ID setting (code 300). 2000 queries the incoming one (code
     * 400), but only when the phone name is "GSM"; otherwise, and for any other code, it returns
     * -1.
     */
    public int queryLineIdentification(int what) {
        Log.i("SupplementaryService", "what=" + what);

        int ret = 0;

        switch (what) {
        case 1000:
            mPhone.getOutgoingCallerIdDisplay(mHandler.obtainMessage(300));
            break;
        case 2000:
            if (mPhone.getPhoneName().equals("GSM")) {
                mPhone.getIncomingCallerIdDisplay(mHandler.obtainMessage(400));
            } else {
                ret = -1;
            }
            break;
        default:
            ret = -1;
            break;
        }

        return ret;
    }

    /**
     * Actions 0, 1, 3 and 4 are forwarded with cf's reason, number and time; any other action, 2
     * included, returns -1. cf must be non-null for an accepted action, because its fields are
     * read directly.
     */
    public int setCallForward(int action, CallForwardInfo cf) {
        Log.i("SupplementaryService", "action=" + action + ", cf=" + cf);

        int ret = 0;

        switch (action) {
        case 0:
        case 1:
        case 3:
        case 4:
            mPhone.setCallForwardingOption(cf.reason, action,
                    cf.number, cf.timeSeconds,
                    mHandler.obtainMessage(700));
            break;

        default:
            ret = -1;
            break;
        }
        return ret;
    }

    /**
     * Reasons 0, 1, 2, 4 and 5 are queried; 3 and anything else return -1 without contacting the
     * Phone.
     */
    public int queryCallForward(int reason) {
        Log.i("SupplementaryService", "reason=" + reason);
        int ret = 0;

        switch (reason) {
        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
            mPhone.getCallForwardingOption(reason, mHandler.obtainMessage(800));
            break;

        default:
            ret = -1;
            break;
        }
        return ret;

    }

    /**
     * Every message it handles is a completion from the Phone, which must have placed an
     * AsyncResult in msg.obj; a message without one cannot be handled.
     */
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            AsyncResult ar = (AsyncResult) msg.obj;

            // Each code has a matching case in the error branch below that reports the same number
            // pair with -1 as the value.
            if (ar.exception == null) {
                Log.d("SupplementaryService", "handle msg for " + msg.what);

                switch (msg.what) {

                case 900: {
                    mAtcmd.onComplete(5000, 100, 0);
                    break;
                }
                case 500: {
                    mAtcmd.onComplete(3000, 100, 0);
                    break;
                }
                case 600: {
                    // The first element of the int[] result is the call-waiting status, and it is
                    // passed on unchanged.
                    mAtcmd.onComplete(3000, 200, ((int[]) ar.result)[0]);
                    break;
                }
                case 200: {
                    mAtcmd.onComplete(1000, 100, 0);
                    break;
                }

                case 300: {
                    int[] clirArgs = (int[]) ar.result;
                    int val = clirArgs[0];
                    // pack both CLIR values into one int: first value in the high half
                    val = Integer.rotateLeft(val, 16);
                    // Example: {1, 4} becomes 0x00010000 after the rotation, plus 4 gives
                    // 0x00010004 (65540). The halves stay separable only while the second value is
                    // non-negative and fits in 16 bits.
                    val = val + clirArgs[1];

                    mAtcmd.onComplete(1000,
                            200, val);
                    break;
                }
                case 400: {
                    int[] clipArgs = (int[]) ar.result;
                    int val = clipArgs[0];
                    // Only the first element of the incoming caller-ID result is reported.
                    mAtcmd.onComplete(2000,
                            200, val);
                    break;
                }
                case 700: {
                    mAtcmd.onComplete(4000, 100, 0);
                    break;
                }
                case 1000: {
                    int[] ints = (int[]) ar.result;

                    // An empty result is only logged, so no onComplete is sent for that query.
                    if (ints.length != 0) {
                        int val = ints[0];
                        mAtcmd.onComplete(5000, 200, val);
                    } else {
                        Log.e("SupplementaryService", "[GsmSimCard] Bogus facility lock response");
                    }
                    break;
                }
                case 1100:
                    mAtcmd.onComplete(5000, 300, 0);
                    break;
                // On success the list goes to every callback through onCallForwardResult, not
                // through onComplete. onComplete(4000, 200, -1) is sent only if the cast or
                // conversion throws.
                case 800:
                    ArrayList<CallForwardInfo> cflist;
                    try {
                        com.android.internal.telephony.CallForwardInfo[] cfs =
                                (com.android.internal.telephony.CallForwardInfo[]) ar.result;
                        cflist = new ArrayList<CallForwardInfo>();
                        for (com.android.internal.telephony.CallForwardInfo cf : cfs) {
                            // Each telephony-layer entry is wrapped in the motorola
                            // CallForwardInfo type that the callbacks expect.
                            cflist.add(new CallForwardInfo(cf));
                        }

                        Vector<IAtCmdServiceCallback> callbacks = mAtcmd.getCallbacks();
                        // Locking the Vector itself keeps other threads from changing it during
                        // the iteration; Vector locks only individual calls, not whole iterations.
                        synchronized (callbacks) {
                            for (IAtCmdServiceCallback callback : callbacks) {
                                // Each callback has its own try, so one failing callback does not
                                // stop the others from getting the list.
                                try {
                                    callback.onCallForwardResult(cflist);
                                } catch (Exception e) {
                                    Log.e("SupplementaryService", "exception=" + e);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("SupplementaryService",
                                "EVENT_QUERY_CALLFORWARD: exception=" + ex);
                        mAtcmd.onComplete(4000, 200, -1);
                    }
                    break;
                }
            } else {
                // An exception from the Phone reaches this branch; unknown codes fall through
                // silently.
                Log.d("SupplementaryService", "handle exception msg for " + msg.what);

                switch (msg.what) {

                case 900:
                    mAtcmd.onComplete(5000, 100, -1);

                    break;
                case 500:
                    mAtcmd.onComplete(3000, 100, -1);
                    break;
                case 600:
                    mAtcmd.onComplete(3000, 200, -1);
                    break;
                case 200:
                    mAtcmd.onComplete(1000, 100, -1);
                    break;

                case 300:
                    mAtcmd.onComplete(1000,
                            200, -1);
                    break;
                case 400:
                    mAtcmd.onComplete(2000,
                            200, -1);
                    break;
                case 700:
                    mAtcmd.onComplete(4000, 100, -1);
                    break;
                case 1000:
                    mAtcmd.onComplete(5000, 200, -1);
                    break;
                case 1100:
                    mAtcmd.onComplete(5000, 300, -1);
                    break;

                case 800:
                    mAtcmd.onComplete(4000, 200, -1);
                    break;
                }
            }
        }
    }

    /**
     * Nothing to release, since requests hand the Phone one-shot messages and never register the
     * handler for events.
     */
    public void onDestroy() {
    }
}
