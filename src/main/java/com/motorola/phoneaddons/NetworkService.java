/*
 * Implements the INetwork binder interface by turning each call into an asynchronous telephony
 * request whose reply is tagged with an integer message code and handled by MyHandler on the
 * AtCmdService looper. Replies reach clients in one of two ways: through the IAtCmdServiceCallback
 * list held by AtCmdService, or through m_atcmd.onComplete with a fixed pair of codes and a status
 * value. The constructor subscribes the handler to network-state changes (1000) and unsolicited
 * OEM data (1200), and onDestroy removes both subscriptions. The request methods return as soon as
 * the request is sent, so their 0 means "issued", not "succeeded".
 */
package com.motorola.phoneaddons;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.IccUtils;
import com.android.internal.telephony.OperatorInfo;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.gsm.AtCmdDelegate;
import com.motorola.android.telephony.IAtCmdServiceCallback;
import com.motorola.android.telephony.INetwork;
import com.motorola.android.telephony.NetworkInfoExt;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class NetworkService extends INetwork.Stub {

    private static final String TAG = "NetworkService";

    /**
     * Read only in the error branch of the RAC reply (code 900). When set, a failed query reports
     * racStub and then increments it, instead of reporting -1.
     */
    private static boolean UT = false; //for Unit Test

    private AtCmdService m_atcmd;
    private Phone mPhone;
    private Handler mHandler;
    private AtCmdDelegate mDelegate;
    private OemCdmaTelephonyManager oemCdmaTm;
    /**
     * Builds the raw byte payload that queryNetworkRac sends; it keeps no state between calls.
     */
    OemCommands mOem = new OemCommands();

    /**
     * The handler is created on the service looper before the two registrations, so every reply
     * and notification is processed on that single thread. The registration codes 1000 and 1200
     * must match the handler's case labels.
     */
    public NetworkService(AtCmdService atcmd) {
        m_atcmd = atcmd;
        mPhone = PhoneFactory.getDefaultPhone();
        mHandler = new MyHandler(atcmd.getServiceLooper());
        oemCdmaTm = OemCdmaTelephonyManager.getInstance();

        mDelegate = AtCmdDelegate.instance();
        mDelegate.registerForNetworkStateChanged(mHandler, 1000, null);
        mDelegate.registerForOemUnsol(mHandler, 1200, null);
    }

    /**
     * Unregisters the same handler instance that the constructor registered. Pending request
     * replies can still arrive after this call, because only the two subscriptions are removed.
     */
    public void onDestroy() {
        if (mDelegate != null) {
            mDelegate.unregisterForNetworkStateChanged(mHandler);
            mDelegate.unregisterForOemUnsol(mHandler);
        }
    }

    /**
     * Dispatches every reply by msg.what. msg.obj is always read as an AsyncResult, so any message
     * posted to this handler must carry one, or the cast or the exception check will throw.
     */
    class MyHandler extends Handler {
        /**
         * Counts upward across failed RAC replies, but only while UT is set.
         */
        private int racStub = 0;

        public MyHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            AsyncResult ar = (AsyncResult)msg.obj;
            // Vector methods synchronize on the vector itself, so holding its lock during each
            // loop blocks other threads from adding or removing callbacks mid-iteration.
            Vector<IAtCmdServiceCallback> callbacks = m_atcmd.getCallbacks();
            Log.d(TAG, "handle message:" + msg.what);
            // Each request code has a case in both switches. The success branch forwards
            // ar.result, and the error branch mostly reports null or -1.
            if (null == ar.exception) {
                switch (msg.what) {
                // Replies to automatic (300) and manual (200) network selection both report status
                // 0 under the pair 6000/500. The error branch reports -1 for the same pair.
                case 300:
                case 200:
                    m_atcmd.onComplete(6000, 500, 0);
                    break;
                case 1000:
                    // Drops any further 1000 messages already queued, so a burst of state changes
                    // produces one round of onNetworkStateChange calls instead of one round per
                    // change.
                    removeMessages(1000);
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            // Each callback has its own try/catch, so a remote client that throws
                            // or has died does not stop delivery to the rest.
                            try {
                                callback.onNetworkStateChange();
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                case 700:
                    Log.d(TAG, "getRawNetworkRegistrationState");
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onRegistrationStateComplete((String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                case 800:
                    Log.d(TAG, "getRawGPRSRegistrationState");
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onGPRSRegistrationStateComplete((String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                case 900:
                    // Only the first byte is read, and it is sign-extended from a Java byte: 0x05
                    // gives rac 5, while 0x80 gives -128.
                    byte[] result = (byte[])ar.result;
                    int rac = result[0]; //has only one rac
                    Log.d(TAG, "EVENT_QUERY_RAC_DONE rac=" + rac);
                    m_atcmd.onComplete(15000, 200, rac);
                    break;
                case 1100:
                    Log.d(TAG, "request oem string done");
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                // arg1 holds the seq value that requestOemStrings put into the
                                // message, so clients can match this reply to their request. The 0
                                // marks success.
                                callback.onRequestOemStringComplete(msg.arg1, 0, (String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                case 1200:
                    // The payload is logged as hex and then passed to clients unchanged.
                    Log.d(TAG, "unsolicited oem raw:" + IccUtils.bytesToHexString((byte[])ar.result));
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onUnsolicitedOemRaw((byte[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                // Access-technology replies go to broadcastQueryAccessTech on both success and
                // error, and that method works out the status from ar.exception itself.
                case 400:
                case 500:
                case 600:
                {
                    Log.d(TAG, "OEM_RAW_HOOK for query acc newtork is OK ");
                    // send broadcast message
                    broadcastQueryAccessTech(msg.what, ar);
                }
                break;
                case 1300:
                {
                    // On success the MRU/APN table replies go to client callbacks, but their
                    // failures go through m_atcmd.onComplete with the matching code pair instead
                    // (700, 710, 720, 800, 810).
                    Log.d(TAG, "ATC Clear MRU table response");
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onMRUCComplete((String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                }
                break;
                case 1400:
                {
                    Log.d(TAG, "ATC edit MRU table response");
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                // 710 is the pair for an MRU edit; the error branch for code 1400
                                // reports failure through onComplete(710, 710, -1).
                                callback.onMRUEQComplete(
                                        710,
                                        710,
                                        (String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                }
                break;
                case 1500:
                {
                    Log.d(TAG, "ATC query MRU table response");
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                // 720 is the pair for an MRU query, mirrored by onComplete(720,
                                // 720, -1) on failure.
                                callback.onMRUEQComplete(
                                        720,
                                        720,
                                        (String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                }
                break;
                case 1600:
                {
                    Log.d(TAG, "ATC edit APN table response");
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                // The APN edit reply reuses onAPNEQComplete with 800. The APN
                                // query below uses the same method with 810, so clients tell the
                                // two apart only by these codes.
                                callback.onAPNEQComplete(
                                        800,
                                        800,
                                        (String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                }
                break;
                case 1700:
                {
                    Log.d(TAG, "ATC query APN table response");
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onAPNEQComplete(
                                        810,
                                        810,
                                        (String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                }
                break;
                default:
                break;
                }
            } else {
                // There are no error cases for 1000 or 1200, so a notification that carries an
                // exception is logged by the caller and otherwise dropped.
                switch(msg.what) {
                case 300:
                    m_atcmd.onComplete(6000, 500, -1);
                    break;
                case 200:
                    m_atcmd.onComplete(6000, 500, -1);
                    break;
                case 700:
                    Log.d(TAG, "getRawNetworkRegistrationState exception");
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onRegistrationStateComplete(null);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                case 800:
                    Log.d(TAG, "getRawGPRSRegistrationState exception");
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onGPRSRegistrationStateComplete(null);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                case 900:
                    // With UT false, every failed RAC query reports -1. With it true, successive
                    // failures report 0, 1, 2 and so on.
                    if (UT) {
                        //add this code to UT
                        m_atcmd.onComplete(15000, 200, racStub++);
                    } else {
                        Log.d(TAG, "EVENT_QUERY_RAC_DONE error");
                        m_atcmd.onComplete(15000, 200, -1);
                    }

                    break;
                case 1100:
                    Log.d(TAG, "request oem string exception");
                    synchronized(callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                // The failure status is -1. ar.result is passed through whatever
                                // it holds, which may be null.
                                callback.onRequestOemStringComplete(msg.arg1, -1, (String[])ar.result);
                            } catch(Exception e) {
                                Log.d(TAG, "exception=" + e);
                            }
                        }
                    }
                    break;
                case 400:
                case 500:
                case 600:
                    Log.d(TAG, "OEM_RAW_HOOK for query acc network fails");
                    // send broadcast message
                    broadcastQueryAccessTech(msg.what, ar);
                    break;
                case 1300:
                {
                    Log.d(TAG, "ATC Clear MRU table exception!");
                    // A failed MRU clear reports -1 under 700/700, while a successful one goes to
                    // onMRUCComplete instead.
                    m_atcmd.onComplete(700,
                            700, -1);
                }
                break;
                case 1400:
                {
                    Log.d(TAG, "ATC edit MRU table exception!");
                    m_atcmd.onComplete(710,
                            710, -1);
                }
                break;
                case 1500:
                {
                    Log.d(TAG, "ATC query MRU table exception!");
                    m_atcmd.onComplete(720,
                            720, -1);
                }
                break;
                case 1600:
                {
                    Log.d(TAG, "ATC edit APN table exception!");
                    m_atcmd.onComplete(800,
                            800, -1);
                }
                break;
                case 1700:
                {
                    Log.d(TAG, "ATC query APN table exception!");
                    m_atcmd.onComplete(810,
                            810, -1);
                }
                break;
                }
            }
        }
    }

    /**
     * Lays out an 8-byte raw OEM request: a 4-byte function tag followed by a 4-byte data length,
     * both written little-endian.
     */
    private class OemCommands {
        final int SIZE_OF_INT = 4;
        final int OEM_RAC_QUERY_FUNCTAG = 0x01000501; //RAC ID
        final int OEM_RAC_QUERY_LEN = 0x0; //length of real data

        /**
         * With tag 0x01000501 and length 0, the result is the bytes 01 05 00 01 00 00 00 00.
         */
        byte[] getRacQueryData() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            byte[] data = null;
            try {
                writeIntLittleEndian(dos, OEM_RAC_QUERY_FUNCTAG);
                writeIntLittleEndian(dos, OEM_RAC_QUERY_LEN);
                data = bos.toByteArray();
            } catch(IOException e) {
                /* this should never happen */
            }
            // If an IOException did occur, data would stay null, and queryNetworkRac would then
            // return -1 without sending anything.
            return data;
        }

        /**
         * writeByte keeps only the low 8 bits of its argument, so shifting by 0, 8, 16 and 24
         * emits the bytes from least to most significant. For example, 0x01000501 becomes 01, 05,
         * 00, 01.
         */
        private void writeIntLittleEndian(DataOutputStream dos, int val) throws IOException {
            dos.writeByte(val);
            dos.writeByte(val >> 8);
            dos.writeByte(val >> 16);
            dos.writeByte(val >> 24);
        }
    }

    /**
     * nwinfoExt is read only for manual selection. In auto mode it is only logged, and string
     * concatenation accepts null, so null is fine there. The outcome arrives later as
     * onComplete(6000, 500, 0 or -1) from the handler.
     */
    public int selectNetwork(boolean auto, NetworkInfoExt nwinfoExt) {
        Log.d(TAG, "auto=" + auto + ", network=" + nwinfoExt);
        if (auto) {
            mPhone.setNetworkSelectionModeAutomatic(mHandler.obtainMessage(300));
        } else {
            // The operator's state is given as the lowercase name of OperatorInfo.State.AVAILABLE.
            OperatorInfo nw = new OperatorInfo(nwinfoExt.getOperatorAlphaLong(),
                    nwinfoExt.getOperatorAlphaShort(),
                    nwinfoExt.getOperatorNumeric(),
                    OperatorInfo.State.AVAILABLE.name().toLowerCase());
            mPhone.selectNetworkManually(nw, mHandler.obtainMessage(200));
        }
        return 0;
    }

    /**
     * The raw registration strings reach clients through onRegistrationStateComplete via handler
     * code 700, with null on error.
     */
    public int getRawNetworkRegistrationState() {
        Log.d(TAG, "getRawNetworkRegistrationState");
        mDelegate.getRegistrationState(mHandler.obtainMessage(700));
        return 0;
    }

    /**
     * Same pattern as above for GPRS registration: code 800, and null on error.
     */
    public int getRawGPRSRegistrationState() {
        Log.d(TAG, "getRawGPRSRegistrationState");
        mDelegate.getGPRSRegistrationState(mHandler.obtainMessage(800));
        return 0;
    }
    /**
     * Returns -1 only when the payload could not be built. Otherwise the RAC value, or -1 on
     * failure, arrives later via onComplete(15000, 200, rac).
     */
    public int queryNetworkRac() {
        Log.d(TAG, "queryNetworkRac");
        byte[] data = mOem.getRacQueryData();
        if (null == data) {
            return -1;
        }
        mPhone.invokeOemRilRequestRaw(data, mHandler.obtainMessage(900));
        return 0;
    }
    /**
     * seq travels in arg1 of the reply message and comes back as the first argument of
     * onRequestOemStringComplete. Both success and failure are delivered, so the caller can
     * correlate them.
     */
    public void requestOemStrings(int seq, String[] command) {
        Log.d(TAG, "requestOemStrings");
        mPhone.invokeOemRilRequestStrings(command, mHandler.obtainMessage(1100, seq, 0));
    }

    /**
     * Network types 0, 1 and 2 map to reply codes 400, 500 and 600, which broadcastQueryAccessTech
     * maps back. Any other value is only logged, no request is sent, and so no callback ever fires
     * for it.
     */
    public void queryAccessTech(int networkType) {
        Log.d(TAG, "queryAccessTech" + networkType);
        if (networkType == 0) {
            // OEM_RAW_HOOK_IS_OK
            byte[] data = new byte[] {0x01, 0x05, 0x00, 0x09, 0x00, 0x00, 0x00, 0x00};
            mPhone.invokeOemRilRequestRaw(data, mHandler.obtainMessage(400));
        } else if (networkType == 1) {
            // QueryAccesstech in LTE
            byte[] data = new byte[] {0x01, 0x05, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00};
            mPhone.invokeOemRilRequestRaw(data, mHandler.obtainMessage(500));
        } else if (networkType == 2) {
            // QueryAccesstech in WCDMA
            byte[] data = new byte[] {0x01, 0x05, 0x00, 0x07, 0x00, 0x00, 0x00, 0x00};
            mPhone.invokeOemRilRequestRaw(data, mHandler.obtainMessage(600));
        } else {
            Log.d(TAG, "Shoudl not happen. Invalid queryAccessTech" + networkType);
        }
    }

    /**
     * result starts at 1 (failure) and becomes 0 only when the reply has no exception. In that
     * case accessTech is the sign-extended first payload byte; on error it stays 0. For example, a
     * successful 500 reply whose first byte is 3 calls onQueryAccessTechComplete(1, 3, 0).
     */
    private void broadcastQueryAccessTech(int event, AsyncResult ar) {
        Log.d(TAG, "broadcastQueryAccessTech");
        Vector<IAtCmdServiceCallback> callbacks = m_atcmd.getCallbacks();
        int result = 1;
        int accessTech = 0;
        boolean hasExp = (ar.exception != null);

        Log.d(TAG, "AsyncResult has exception " + hasExp);

        if (!hasExp) {
            byte[] accTechB = (byte[]) ar.result;
            //accessTech will be at accTechB[0]
            accessTech = accTechB[0];
            result = 0;
        }

        // Only codes 400, 500 and 600 reach this method from the handler, so the -1 default is not
        // hit through that path.
        int networktype = -1;
        switch (event) {
            case 400:
                networktype = 0; //all network online
                break;
            case 500:
                networktype = 1; //only LTE
                break;
            case 600:
                networktype = 2; //only WCDMA
                break;
            default:
                break;
        }
        synchronized (callbacks) {
            for (IAtCmdServiceCallback callback : callbacks) {
                try {
                    callback.onQueryAccessTechComplete(networktype, accessTech, result);
                } catch (Exception e) {
                    Log.e(TAG, "onQueryAccessTechComplete exception=" + e);
                }
            }
        }
    }

    /**
     * The request is sent only when the CDMA manager instance was obtained at construction. The
     * reply comes back through handler code 1300.
     */
    public int AtcClearMRU() {
        /* return 0: invoke success; */
        /* return -1: invoke failed(get telephoney service failed) */
        Log.i(TAG, "+ AtcClearMRU()");
        int result = -1;
        /* make sure we get the telephony service */
        if (oemCdmaTm != null) {
            Message msg =
                mHandler.obtainMessage(1300);
            oemCdmaTm.operateVZWAPNMRUTable(
                    OemCdmaTelephonyManager.VZW_APN_MRU_Operation.CLEAR_MRU_TABLE,
                    null, msg);
            result = 0;
        }
        return result;
    }

    /**
     * Builds a comma-separated payload with two trailing empty fields. For example, entry 1, rat
     * "LTE", band 13 and chann 5230 give "1,LTE,13,5230,,", and a null rat is appended as the text
     * "null". The reply arrives on code 1400.
     */
    public int AtcEditMRU(int entry, String rat, int band, int chann) {
        /* return 0: invoke success; */
        /* return -1: invoke failed(get telephoney service failed) */
        Log.i(TAG, "+ AtcEditMRU()");
        int result = -1;
        /* make sure we get the telephony service */
        if (oemCdmaTm != null) {
            Message msg =
                mHandler.obtainMessage(1400);

            StringBuilder request = new StringBuilder();
            request.append(entry);
            request.append(',');
            request.append(rat);
            request.append(',');
            request.append(band);
            request.append(',');
            request.append(chann);
            request.append(",,");

            Log.i(TAG, "AtcEditMRU(), palyload: "
                + request.toString());

            oemCdmaTm.operateVZWAPNMRUTable(
                    OemCdmaTelephonyManager.VZW_APN_MRU_Operation.EDIT_MRU_TABLE,
                    request.toString(), msg);

            result = 0;
        }
        return result;
    }

    /**
     * Sends no payload; the table contents come back through code 1500 to onMRUEQComplete with
     * 720.
     */
    public int AtcQueryMRU() {
        /* return 0: invoke success; */
        /* return -1: invoke failed(get telephoney service failed) */
        Log.i(TAG, "+ AtcQueryMRU()");
        int result = -1;
        /* make sure we get the telephony service */
        if (oemCdmaTm != null) {
            Message msg =
                mHandler.obtainMessage(1500);
            oemCdmaTm.operateVZWAPNMRUTable(OemCdmaTelephonyManager.VZW_APN_MRU_Operation.QUERY_MRU_TABLE,
                        null, msg);
            result = 0;
        }
        return result;
    }

    /**
     * Joins the five fields with commas and appends six empty trailing fields. For example, 3,
     * "internet", "Enabled", "IPv4v6" and 0 give "3,internet,Enabled,IPv4v6,0,,,,,,". The reply
     * arrives on code 1600.
     */
    public int AtcEditAPN(int wapn, String apnni, String apned,
            String apntype, int apntime) {
        /* return 0: invoke success; */
        /* return -1: invoke failed(get telephoney service failed) */
        Log.i(TAG, "+ AtcEditAPN()");
        int result = -1;
        /* make sure we get the telephony service */
        if (oemCdmaTm != null) {
            Message msg =
                mHandler.obtainMessage(1600);

            StringBuilder request = new StringBuilder();
            request.append(wapn);
            request.append(',');
            request.append(apnni);
            request.append(',');
            request.append(apned);
            request.append(',');
            request.append(apntype);
            request.append(',');
            request.append(apntime);
            request.append(",,,,,,");

            Log.i(TAG, "AtcEditAPN(), palyload: "
                + request.toString());

            oemCdmaTm.operateVZWAPNMRUTable(
                    OemCdmaTelephonyManager.VZW_APN_MRU_Operation.EDIT_APN_TABLE,
                    request.toString(), msg);

            result = 0;
        }
        return result;

    }

    /**
     * The reply comes back through code 1700 to onAPNEQComplete with 810.
     */
    public int AtcQueryAPN() {
        /* return 0: invoke success; */
        /* return -1: invoke failed(get telephoney service failed) */
        Log.i(TAG, "+ AtcQueryAPN()");
        int result = -1;
        /* make sure we get the telephony service */
        if (oemCdmaTm != null) {
            Message msg =
                mHandler.obtainMessage(1700);
            oemCdmaTm.operateVZWAPNMRUTable(
                    OemCdmaTelephonyManager.VZW_APN_MRU_Operation.QUERY_APN_TABLE,
                    null, msg);
            result = 0;
        }
        return result;
    }
    /**
     * Unlike the other methods, this reads the phone's current service state synchronously and
     * returns the value directly, without going through the handler.
     */
    public int getCdmaRoamingIndicator() {
        return mPhone.getServiceState().getCdmaRoamingIndicator();
    }
}
