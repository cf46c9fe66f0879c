/*
 * Handles voice-call control (dial, hang up, answer, list connections, mute and DTMF) for a binder
 * stub, and forwards phone call events to AtCmdService callbacks. Call actions are posted to
 * MyMainThreadHandler on the main looper. MyHandler, on the AtCmdService looper, receives RIL
 * errors, precise call-state changes, disconnects and the emergency-dial retry messages.
 * getCurrentConnections blocks its caller on mLock until the main-thread handler has rebuilt
 * mConnections. Connection lists come from the foreground, background and ringing calls, keeping
 * only connections that are still live and have a readable index.
 */
package com.motorola.phoneaddons;

import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.ServiceState;
import android.util.Log;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallStateException;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.cdma.CdmaConnection;
import com.android.internal.telephony.gsm.GsmConnection;
import com.motorola.android.telephony.ConnectionInfo;
import com.motorola.android.telephony.IAtCmdServiceCallback;
import com.motorola.android.telephony.IVoiceCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VoiceCallService extends IVoiceCall.Stub {
    /**
     * Runs on the AtCmdService looper. It receives the events registered in the constructor and
     * the emergency-dial messages.
     */
    private Handler mHandler;

    /**
     * Guards the handoff between getCurrentConnections, which waits, and MSG_GET_CONNECTION, which
     * fills mConnections and notifies.
     */
    private Object mLock = new Object();
    /**
     * Replaced with a new list on each query rather than changed in place.
     */
    private ArrayList<ConnectionInfo> mConnections = new ArrayList<ConnectionInfo>();
    private Phone mPhone = PhoneFactory.getDefaultPhone();
    private AtCmdService mAtService;
    /**
     * Bound to the main looper, where PhoneUtils actions and connection snapshots for queries run.
     */
    Handler mMainHandler;

    public VoiceCallService(AtCmdService at) {
        mAtService = at;
        mHandler = new MyHandler(at.getServiceLooper());
        mMainHandler = new MyMainThreadHandler();
        // The codes 100, 200 and 300 match the cases in MyHandler. onDestroy removes these three
        // registrations.
        mPhone.registerRilError(mHandler, 100, null);
        mPhone.registerForPreciseCallStateChanged(mHandler, 200, null);
        mPhone.registerForDisconnect(mHandler, 300, null);
    }

    /**
     * Returns 0 once the dial is queued or the emergency retry is armed. It returns -1 only when
     * the radio is off and the number is not an emergency number; the dial result itself is only
     * logged.
     */
    public int dial(String number) {
        int ret = 0;

        Log.d("IVoiceCall", "ATCMD: dial" + number);
        ServiceState state = mPhone.getServiceState();
        if (state.getState() == ServiceState.STATE_POWER_OFF) {
            if (PhoneNumberUtils.isEmergencyNumber(number)) {
                // The number travels as userObj, so MSG_STATE_CHANGED can read it back from
                // AsyncResult.userObj.
                mPhone.registerForServiceStateChanged(mHandler, MSG_STATE_CHANGED, number);
                int airMode = Settings.System.getInt(mPhone.getContext().getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0);
                // With airplane mode on, the setting is cleared and the change is broadcast;
                // otherwise the radio is powered on directly.
                if (airMode > 0) {
                    // leave airplane mode so the radio comes back up
                    Settings.System.putInt(mPhone.getContext().getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0);
                    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    intent.putExtra("state", false);
                    mPhone.getContext().sendBroadcast(intent);
                } else {
                    mPhone.setRadioPower(true);
                }

                // This is the fallback: after 5000 ms MSG_TIMEOUT dials anyway. Whichever of
                // service recovery or timeout comes first cancels the other.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(
                        MSG_TIMEOUT, number), 5000);
            } else {
                ret = -1;
            }
        } else {
            // The message is created by mHandler, but sendMessage retargets it to mMainHandler, so
            // the dial runs on the main thread.
            mMainHandler.sendMessage(mHandler.obtainMessage(MSG_DIAL, number));
        }
        return ret;
    }

    public int hangup(int callId) {
        Log.d("IVoiceCall", "ATCMD: hangup");
        // callId goes in both arg1 and arg2; the main-thread handler reads only arg1 and ignores
        // the static method's result.
        mMainHandler.sendMessage(mHandler.obtainMessage(MSG_HANGUP, callId, callId));
        return 0;
    }
    /**
     * Returns -2 for a negative id and 0 on success. It returns -1 when PhoneUtils.hangup returns
     * false, no live connection has that index, or the connection's hangup throws.
     */
    static int hangup(int callId, Phone phone){
        Log.i("IVoiceCall", "hungup callId=" + callId);
        int ret = -1;
        if (callId < 0) {
            ret = -2;
        } else if (callId == 0) {
            // call id 0: hang up through PhoneUtils
            if (true == PhoneUtils.hangup(phone)) {
                ret = 0;
            }
        } else {
            Connection conn = getConnection(callId, phone);
            if (conn != null) {
                try {
                    Log.i("IVoiceCall", "do hangup on Connection");
                    conn.hangup();
                    ret = 0;
                } catch (Exception ex) {
                    Log.d("IVoiceCall", "Exception: hangup exception=" + ex);
                }
            }
        }
        return ret;
    }

    /**
     * Wraps each live connection from getAllConnections in a ConnectionInfo. An empty list means
     * there are no active calls.
     */
    private ArrayList<ConnectionInfo> getConnections() {
        ArrayList<ConnectionInfo> conns = new ArrayList<ConnectionInfo>();
        for (Connection conn : getAllConnections(mPhone)) {
            ConnectionInfo conInfo = new ConnectionInfo(conn);
            conns.add(conInfo);
        }

        return conns;
    }

    /**
     * Checks the foreground, background and ringing calls in that order. It keeps GSM and CDMA
     * connections that are neither disconnecting nor disconnected and whose disconnect cause is
     * still NOT_DISCONNECTED.
     */
    static List<Connection> getAllConnections(Phone phone) {
        List<Connection> connections = new ArrayList<Connection>();
        ArrayList<Call> calls = new ArrayList<Call>();
        calls.add(phone.getForegroundCall());
        calls.add(phone.getBackgroundCall());
        calls.add(phone.getRingingCall());

        for (Call cal : calls) {
            List<Connection> conns = cal.getConnections();
            for (Connection con : conns) {
                if (con instanceof GsmConnection) {
                    try {
                        GsmConnection c = (GsmConnection) con;
                        // Called only for its exception: a connection whose index throws
                        // CallStateException is skipped, not listed.
                        c.getGSMIndex();
                        if (c.getState() != Call.State.DISCONNECTING &&
                                c.getState() != Call.State.DISCONNECTED &&
                                c.getDisconnectCause() ==
                                        GsmConnection.DisconnectCause.NOT_DISCONNECTED) {
                            connections.add(c);
                        } else {
                            Log.i("IVoiceCall", "skip id=" + c.getGSMIndex() +
                                    ", state=" + c.getState() + ", cause=" + c.getDisconnectCause());
                        }
                    } catch (CallStateException e) {
                        Log.i("IVoiceCall", "skip invalid index");
                        continue;
                    }
                } else if (con instanceof CdmaConnection) {
                    try {
                        CdmaConnection c = (CdmaConnection) con;
                        // Same index check as the GSM branch, using the CDMA connection index.
                        c.getConnectionIndex();
                        if (c.getState() != Call.State.DISCONNECTING &&
                                c.getState() != Call.State.DISCONNECTED &&
                                c.getDisconnectCause() ==
                                GsmConnection.DisconnectCause.NOT_DISCONNECTED) {
                            connections.add(c);
                        } else {
                            Log.i("IVoiceCall", "skip id=" + c.getConnectionIndex() +
                                    ", state=" + c.getState() + ", cause=" + c.getDisconnectCause());
                        }
                    } catch (CallStateException e) {
                        Log.i("IVoiceCall", "skip invalid index");
                        continue;
                    }
                } else {
                    // Connections of any other type are logged and left out.
                    Log.w("IVoiceCall", "non Any Connection");
                }
            }
        }
        return connections;
    }

    /**
     * Does a linear search over the live connections and returns the first whose index equals
     * index. It returns null when nothing matches; a connection whose index lookup throws is
     * skipped.
     */
    static Connection getConnection(int index, Phone phone) {
        Log.i("IVoiceCall", "getConnection index=" + index);

        Connection ret = null;

        for (Connection connection : getAllConnections(phone)) {
            if (connection instanceof GsmConnection) {
                try {
                    if (index == ((GsmConnection) connection).getGSMIndex()) {
                        Log.i("IVoiceCall", "getConnection found matching");
                        ret = connection;
                        break;
                    }
                } catch (Exception ex) {
                    Log.d("IVoiceCall", "Exception GSM: getIndex exception=" + ex);
                }
            } else if (connection instanceof CdmaConnection) {
                try {
                    if (index == ((CdmaConnection) connection).getConnectionIndex()) {
                        Log.i("IVoiceCall", "getConnection found matching");
                        ret = connection;
                        break;
                    }
                } catch (Exception ex) {
                    Log.d("IVoiceCall", "Exception CDMA: getIndex exception=" + ex);
                }
            }
        }
        return ret;
    }

    /**
     * The request is posted while mLock is held. The main thread needs mLock to notify, and it
     * only gets it once wait() releases it, so the notify cannot be missed. This must not be
     * called on the main thread, since the snapshot is built there. On interrupt it returns
     * whatever list is already in mConnections.
     */
    public List<ConnectionInfo> getCurrentConnections() {
        Log.d("IVoiceCall", "ATCMD: getCurrentConnections ");
        synchronized (mLock) {
            mMainHandler.sendMessage(mHandler.obtainMessage(MSG_GET_CONNECTION));
            try {
                mLock.wait();
            } catch (InterruptedException ex) {
            }
        }
        Log.d("IVoiceCall", "size of conns=" + mConnections.size());

        return mConnections;
    }

    /**
     * Always returns 0; the answer runs later on the main thread.
     */
    public int answerCall() {
        Log.d("IVoiceCall", "ATCMD: answerCall ");
        mMainHandler.sendMessage(mHandler.obtainMessage(MSG_ANSWER));
        return 0;
    }

    /**
     * Runs on the calling thread, unlike the call actions that are posted to the main looper.
     */
    public void setMute(boolean on) {
        Log.d("IVoiceCall", "ATCMD: setMute ");
        PhoneUtils.setMute(mPhone, on);
    }

    public boolean getMute() {
        Log.d("IVoiceCall", "ATCMD: getMute ");
        return PhoneUtils.getMute(mPhone);
    }

    /**
     * Always returns 0, whatever the Phone does with the tone.
     */
    public int startDTMF(char chr) {
        mPhone.startDtmf(chr);
        return 0;
    }

    public int stopDTMF() {
        mPhone.stopDtmf();
        return 0;
    }

    /**
     * Runs call actions on the main looper. Its cases are chosen by the MSG_ constants defined at
     * the end of the class.
     */
    class MyMainThreadHandler extends Handler {
        public MyMainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DIAL: {
                // The placeCall result is only logged; dial() has already returned to its caller.
                int result = PhoneUtils.placeCall(mPhone, (String) msg.obj, null);
                Log.d("IVoiceCall", "CMD_DIAL: result=" + result);
                break;
            }
            case MSG_GET_CONNECTION:
                Log.d("IVoiceCall", "CMD_GET_CURRENT_CALL");
                // The assignment and notifyAll happen inside mLock, so the waiting caller wakes
                // only after the new list is in place.
                synchronized (mLock) {
                    mConnections = getConnections();
                    mLock.notifyAll();
                }
                break;
            case MSG_HANGUP:
                Log.d("IVoiceCall", "CMD_HUNGUP");
                hangup(msg.arg1, mPhone);
                break;
            case MSG_ANSWER:
                Log.d("IVoiceCall", "CMD_ANSWER");
                PhoneUtils.answerCall(mPhone);
                break;
            case MSG_SPLIT: {
                Log.d("IVoiceCall", "CMD_SPLIT");
                // arg1 carries the connection index, matched the same way hangup does; an unknown
                // index does nothing.
                Connection conn = getConnection(msg.arg1, mPhone);
                if (conn != null) {
                    try {
                        conn.separate();
                    } catch (CallStateException ex) {
                        Log.d("IVoiceCall", "CMD_SPLIT call state exception:" + ex);
                    }
                }
                break;
            }
            }
        }
    }

    /**
     * Fans phone events and emergency-dial retries out to the AtCmdService callbacks, each
     * callback in its own try so one failure does not stop the rest.
     */
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Fetched per message and iterated only while holding its lock, so registrations
            // cannot change the Vector during delivery.
            Vector<IAtCmdServiceCallback> callbacks = mAtService.getCallbacks();
            switch (msg.what) {
            case 100: {
                AsyncResult ar = (AsyncResult) msg.obj;
                // Only Integer error results are reported; other RIL error payloads are dropped.
                if (ar.result instanceof Integer) {
                    int err = (Integer) ar.result;
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onCallFailure(err);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.d("IVoiceCall", "RIL_ERROR exception=" + ex);
                            }
                        }
                    }
                }
                break;
            }
            case 200: {
                // This snapshot is built on the AtCmdService looper, not the main thread used by
                // getCurrentConnections.
                List<ConnectionInfo> conns = getConnections();
                synchronized (callbacks) {
                    for (IAtCmdServiceCallback callback : callbacks) {
                        try {
                            callback.onCallStateChanged(conns);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.d("IVoiceCall", "CONNECTION_CHANGE exception=" + ex);
                        }
                    }
                }
                break;
            }
            case 300: {
                AsyncResult ar = (AsyncResult) msg.obj;
                Log.d("IVoiceCall", "CALL_DISCONNECT ar.result=" + ar.result);
                // The disconnected GSM or CDMA connection is wrapped in a ConnectionInfo; any
                // other result type sends nothing.
                if (ar.result instanceof GsmConnection) {
                    ConnectionInfo info = new ConnectionInfo((GsmConnection) ar.result);
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onCallDisconnect(info);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.d("IVoiceCall", "CALL_DISCONNECT exception=" + ex
                                        + ", info.id=" + info.getCallIndex());
                            }
                        }
                    }
                } else if (ar.result instanceof CdmaConnection) {
                    ConnectionInfo info = new ConnectionInfo((CdmaConnection) ar.result);
                    synchronized (callbacks) {
                        for (IAtCmdServiceCallback callback : callbacks) {
                            try {
                                callback.onCallDisconnect(info);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.d("IVoiceCall", "CALL_DISCONNECT exception=" + ex
                                        + ", info.id=" + info.getCallIndex());
                            }
                        }
                    }
                }
                break;
            }
            // Dials even if the radio has not come back yet. It then drops pending state-change
            // messages and the registration so no second dial follows.
            case MSG_TIMEOUT: {
                String number = (String) msg.obj;
                Log.w("IVoiceCall", "timeout: number=" + number);
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_DIAL, number));
                mHandler.removeMessages(MSG_STATE_CHANGED);
                mPhone.unregisterForServiceStateChanged(mHandler);
                break;
            }
            // States that still read power-off are ignored, and the registration and timeout stay
            // in place.
            case MSG_STATE_CHANGED: {
                ServiceState state = mPhone.getServiceState();
                if (state.getState() != ServiceState.STATE_POWER_OFF) {
                    AsyncResult ar = (AsyncResult) msg.obj;
                    String number = (String) ar.userObj;
                    Log.d("IVoiceCall", "servciestate=" + state + ". number=" + number);
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_DIAL, number));
                    mHandler.removeMessages(MSG_STATE_CHANGED);
                    // Removing the timeout here keeps the fallback from dialing the same number a
                    // second time.
                    mHandler.removeMessages(MSG_TIMEOUT);
                    mPhone.unregisterForServiceStateChanged(mHandler);
                }
                break;
            }
            }
        }
    }

    /**
     * Unregisters the handler from the phone's RIL error, call state and disconnect events.
     */
    public void onDestroy() {
        // The service-state registration from an emergency dial is not touched here; only
        // MSG_TIMEOUT or MSG_STATE_CHANGED remove it.
        if (mPhone != null) {
            mPhone.unRegisterRilError(mHandler);
            mPhone.unregisterForPreciseCallStateChanged(mHandler);
            mPhone.unregisterForDisconnect(mHandler);
        }
    }


    /**
     * MSG_STATE_CHANGED (400) and MSG_TIMEOUT (500) go to mHandler and must not reuse the event
     * codes 100, 200 and 300. The codes 600 through 1000 are handled on the main-thread handler.
     */
    private static final int MSG_DIAL = 600;
    private static final int MSG_HANGUP = 800;
    private static final int MSG_GET_CONNECTION = 700;
    private static final int MSG_ANSWER = 900;
    private static final int MSG_SPLIT = 1000;
    private static final int MSG_TIMEOUT = 500;
    private static final int MSG_STATE_CHANGED = 400;
}
