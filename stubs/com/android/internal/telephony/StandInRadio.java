// Stand-in for the phone's radio: one plain phone that answers every request through its Message
// from its own state, as the platform's Phone and CommandsInterface would. The host (example or
// test) switches the radio on or off, rings an incoming call, sends OEM unsolicited messages and
// chooses a GSM or a CDMA phone through the public members marked as the host's.
package com.android.internal.telephony;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;
import android.telephony.PhoneNumberUtils;
import android.telephony.ServiceState;
import android.text.TextUtils;

import com.android.internal.telephony.cdma.CdmaConnection;
import com.android.internal.telephony.gsm.GsmConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Keeps one phone's state (service state, SIM, three calls with their connections, facility locks,
 * call waiting, CLIR mode and four call-forwarding entries) and answers each Phone or
 * CommandsInterface request within the call through answer(), with no modem round trip as the
 * platform has. Listeners hear of changes through the public RegistrantLists, which the host may
 * also fire.
 */
public class StandInRadio implements Phone, CommandsInterface {
    /** 3GPP access technologies of a serving cell. */
    public static final byte ACT_UTRAN = 2;
    public static final byte ACT_EUTRAN = 7;
    public static final String HOME = "310260";
    private static final String LAC = "1a2b";
    private static final String CID = "0c3d4e5f";
    private static final List<String> BARRING = Arrays.asList("AO", "OI", "OX", "AI", "IR", "AB", "AG", "AC");

    /** The host's: the phone's kind, its read-PLMN-mode flag and its serving cell. */
    public boolean cdma;
    public boolean readPlmnModeFlag;
    public byte accessTech = ACT_EUTRAN;
    public byte rac = 0x2A;
    /** The operator it is registered on, and the DTMF tones played so far. */
    public String operatorNumeric = HOME;
    public final StringBuffer dtmfTones = new StringBuffer();

    public final RegistrantList networkStateRegistrants = new RegistrantList();
    public final RegistrantList oemUnsolRegistrants = new RegistrantList();
    public final RegistrantList serviceStateRegistrants = new RegistrantList();
    public final RegistrantList rilErrorRegistrants = new RegistrantList();
    public final RegistrantList callStateRegistrants = new RegistrantList();
    public final RegistrantList disconnectRegistrants = new RegistrantList();

    private final Context mContext;
    private final ServiceState mServiceState = new ServiceState();
    private final IccCard mSim = new IccCard();
    private final Call mForeground = new Call(this, Call.State.ACTIVE);
    private final Call mBackground = new Call(this, Call.State.HOLDING);
    private final Call mRinging = new Call(this, Call.State.INCOMING);
    private boolean mMute;
    private char mDtmf;
    private final Map<String, Boolean> mLocks = new HashMap<String, Boolean>();
    private String mBarringPassword = "0000";
    private boolean mCallWaiting;
    private int mClirMode;
    private final CallForwardInfo[] mForwards = new CallForwardInfo[4];

    StandInRadio(Context context) {
        mContext = context;
        mServiceState.setState(ServiceState.STATE_IN_SERVICE);
        mLocks.put("SC", true);
        for (int reason = 0; reason < mForwards.length; reason++) {
            mForwards[reason] = forward(reason, 0, null, 0);
        }
    }

    /** Answers a request through its message: what it returns, or what it throws. */
    public static void answer(Message response, Callable<?> request) {
        Object result = null;
        Throwable error = null;
        try {
            result = request.call();
        } catch (Exception e) {
            error = e;
        }
        // The result or exception is put in the message's obj and sent straight away, whereas the
        // platform fills it in only after the modem replies.
        AsyncResult.forMessage(response, result, error);
        response.sendToTarget();
    }

    public Context getContext() {
        return mContext;
    }

    public String getPhoneName() {
        return cdma ? "CDMA" : "GSM";
    }

    public ServiceState getServiceState() {
        return mServiceState;
    }

    public synchronized void setRadioPower(boolean power) {
        if (power == (mServiceState.getState() == ServiceState.STATE_POWER_OFF)) {
            mServiceState.setState(power ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_POWER_OFF);
            // Listeners are told within setRadioPower itself, whereas the platform reports the new
            // service state only after the modem has changed it.
            serviceStateRegistrants.notifyResult(mServiceState);
            networkStateRegistrants.notifyRegistrants();
        }
    }

    public void registerForServiceStateChanged(Handler h, int what, Object obj) {
        serviceStateRegistrants.add(h, what, obj);
    }

    public void unregisterForServiceStateChanged(Handler h) {
        serviceStateRegistrants.remove(h);
    }

    public void registerRilError(Handler h, int what, Object obj) {
        rilErrorRegistrants.add(h, what, obj);
    }

    public void unRegisterRilError(Handler h) {
        rilErrorRegistrants.remove(h);
    }

    public void registerForPreciseCallStateChanged(Handler h, int what, Object obj) {
        callStateRegistrants.add(h, what, obj);
    }

    public void unregisterForPreciseCallStateChanged(Handler h) {
        callStateRegistrants.remove(h);
    }

    public void registerForDisconnect(Handler h, int what, Object obj) {
        disconnectRegistrants.add(h, what, obj);
    }

    public void unregisterForDisconnect(Handler h) {
        disconnectRegistrants.remove(h);
    }

    /** The host's: an OEM unsolicited message from the modem. */
    public void sendOemUnsol(byte[] data) {
        oemUnsolRegistrants.notifyResult(data);
    }

    /** CS and GPRS registration: {stat, lac, cid}, stat 1 (registered) while the radio is on. */
    public synchronized String[] registration() {
        boolean on = mServiceState.getState() != ServiceState.STATE_POWER_OFF;
        return new String[] {on ? "1" : "0", LAC, CID};
    }

    public Call getForegroundCall() {
        return mForeground;
    }

    public Call getBackgroundCall() {
        return mBackground;
    }

    public Call getRingingCall() {
        return mRinging;
    }

    /** Dials in the foreground call; an active call goes on hold in the background. */
    public synchronized Connection dial(String dialString) throws CallStateException {
        if (TextUtils.isEmpty(PhoneNumberUtils.extractNetworkPortion(dialString))) {
            rilErrorRegistrants.notifyResult(28); // 3GPP TS 24.008 cause 28: invalid number format
            throw new CallStateException("no dialable digit in " + dialString);
        }
        move(mForeground, mBackground);
        Connection c = newConnection(mForeground);
        callStateRegistrants.notifyRegistrants();
        return c;
    }

    /** The host's: an incoming call rings. */
    public synchronized Connection ring() throws CallStateException {
        Connection c = newConnection(mRinging);
        callStateRegistrants.notifyRegistrants();
        return c;
    }

    public synchronized void acceptCall() throws CallStateException {
        if (mRinging.mConnections.isEmpty()) {
            throw new CallStateException("no ringing call");
        }
        move(mForeground, mBackground);
        move(mRinging, mForeground);
        callStateRegistrants.notifyRegistrants();
    }

    synchronized void hangup(Connection c) throws CallStateException {
        if (c.mCall == null) {
            throw new CallStateException("disconnected");
        }
        c.mCall.mConnections.remove(c);
        c.mCall = null;
        // The connection leaves its call and reports its disconnect within hangup, whereas the
        // platform waits for the network to end the call.
        c.mCause = Connection.DisconnectCause.LOCAL;
        disconnectRegistrants.notifyResult(c);
        callStateRegistrants.notifyRegistrants();
    }

    /** A new connection in the call, with the lowest call index that no call holds (1 to 7). */
    private Connection newConnection(Call call) throws CallStateException {
        BitSet used = new BitSet();
        for (Call held : new Call[] {mForeground, mBackground, mRinging}) {
            for (Connection c : held.mConnections) {
                used.set(c.mIndex);
            }
        }
        int index = used.nextClearBit(1);
        if (index > 7) {
            throw new CallStateException("no free call index");
        }
        Connection c = cdma ? new CdmaConnection(this, index) : new GsmConnection(this, index);
        c.mCall = call;
        call.mConnections.add(c);
        return c;
    }

    private static void move(Call from, Call to) {
        for (Connection c : from.mConnections) {
            c.mCall = to;
        }
        to.mConnections.addAll(from.mConnections);
        from.mConnections.clear();
    }

    public void setMute(boolean muted) {
        mMute = muted;
    }

    public boolean getMute() {
        return mMute;
    }

    /** Plays a tone on the active call until stopDtmf. */
    public synchronized void startDtmf(char c) {
        if (!mForeground.mConnections.isEmpty()) {
            mDtmf = c;
        }
    }

    public synchronized void stopDtmf() {
        if (mDtmf != 0) {
            dtmfTones.append(mDtmf);
        }
        mDtmf = 0;
    }

    public void setNetworkSelectionModeAutomatic(Message response) {
        // Automatic selection is handled here as a manual selection of HOME, so it sets
        // operatorNumeric and fires networkStateRegistrants in the same way.
        selectNetworkManually(new OperatorInfo(null, null, HOME), response);
    }

    public synchronized void selectNetworkManually(OperatorInfo network, Message response) {
        answer(response, () -> {
            if (!network.getOperatorNumeric().matches("\\d{5,6}")) {
                throw new CommandException(CommandException.Error.INVALID_ARGUMENTS);
            }
            operatorNumeric = network.getOperatorNumeric();
            networkStateRegistrants.notifyRegistrants();
            return null;
        });
    }

    /** OEM requests: the network's (little-endian tags), else the SIM's (big-endian tags). */
    public synchronized void invokeOemRilRequestRaw(byte[] data, Message response) {
        answer(response, () -> {
            switch (ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt()) {
            case 0x01000501: // RAC of the serving cell
                return new byte[] {rac};
            case 0x09000501: // access technology on any network
                return new byte[] {accessTech};
            case 0x08000501: // access technology on LTE
                return servingTech(ACT_EUTRAN);
            case 0x07000501: // access technology on WCDMA
                return servingTech(ACT_UTRAN);
            default:
                return mSim.oem(ByteBuffer.wrap(data));
            }
        });
    }

    private byte[] servingTech(byte wanted) {
        if (accessTech != wanted) {
            throw new CommandException(CommandException.Error.MODE_NOT_SUPPORTED);
        }
        return new byte[] {accessTech};
    }

    /** Answers the request's strings back, as a loopback modem would. */
    public void invokeOemRilRequestStrings(String[] strings, Message response) {
        answer(response, () -> {
            if (strings == null || strings.length == 0) {
                throw new CommandException(CommandException.Error.INVALID_ARGUMENTS);
            }
            return strings.clone();
        });
    }

    /** The password that a facility takes; null for one that the radio doesn't know. */
    private String password(String facility) {
        return "SC".equals(facility) ? mSim.mPins[0] : "FD".equals(facility) ? mSim.mPins[1]
                : BARRING.contains(facility) ? mBarringPassword : null;
    }

    public synchronized boolean setFacilityLock(String facility, boolean lockState, String password,
            int serviceClass, Message response) {
        String expected = password(facility);
        if (expected == null) {
            return false;
        }
        answer(response, () -> {
            if (!expected.equals(password)) {
                throw new CommandException(CommandException.Error.PASSWORD_INCORRECT);
            }
            mLocks.put(facility, lockState);
            return null;
        });
        return true;
    }

    public synchronized boolean queryFacilityLock(String facility, String password, int serviceClass,
            Message response) {
        if (password(facility) == null) {
            return false;
        }
        // The password and service class are ignored here, while the platform passes them to the
        // network, which may refuse a wrong password.
        answer(response, () -> new int[] {Boolean.TRUE.equals(mLocks.get(facility)) ? 1 : 0});
        return true;
    }

    public synchronized boolean changeBarringPassword(String facility, String oldPwd, String newPwd,
            Message response) {
        if (!BARRING.contains(facility)) {
            return false;
        }
        answer(response, () -> {
            if (!mBarringPassword.equals(oldPwd)) {
                throw new CommandException(CommandException.Error.PASSWORD_INCORRECT);
            }
            mBarringPassword = newPwd;
            return null;
        });
        return true;
    }

    public synchronized void setCallWaiting(boolean enable, Message response) {
        // Stored at once even while the radio is off, unlike call forwarding here, and unlike the
        // platform, which asks the network.
        mCallWaiting = enable;
        answer(response, () -> null);
    }

    public synchronized void getCallWaiting(Message response) {
        answer(response, () -> new int[] {mCallWaiting ? 1 : 0, 1});
    }

    public synchronized void setOutgoingCallerIdDisplay(int commandInterfaceCLIRMode, Message response) {
        mClirMode = commandInterfaceCLIRMode;
        answer(response, () -> null);
    }

    public synchronized void getOutgoingCallerIdDisplay(Message response) {
        answer(response, () -> new int[] {mClirMode, 1});
    }

    public void getIncomingCallerIdDisplay(Message response) {
        // A fixed answer in this stub, whereas the platform queries the network for the caller-ID
        // setting.
        answer(response, () -> new int[] {1, 1});
    }

    /** Action 0 disables, 1 and 3 set the number and time, 4 erases them. */
    public synchronized void setCallForwardingOption(int reason, int action, String number,
            int timerSeconds, Message response) {
        answer(response, () -> {
            reachNetwork();
            for (int r : reasons(reason)) {
                CallForwardInfo kept = mForwards[r];
                mForwards[r] = action == 4 ? forward(r, 0, null, 0)
                        : action == 0 ? forward(r, 0, kept.number, kept.timeSeconds)
                        : forward(r, 1, number, timerSeconds);
            }
            return null;
        });
    }

    public synchronized void getCallForwardingOption(int reason, Message response) {
        answer(response, () -> {
            reachNetwork();
            return Arrays.stream(reasons(reason)).mapToObj(r -> mForwards[r]).toArray(CallForwardInfo[]::new);
        });
    }

    /** Call forwarding is kept by the network, which a radio that is off can't reach. */
    private void reachNetwork() {
        if (mServiceState.getState() == ServiceState.STATE_POWER_OFF) {
            throw new CommandException(CommandException.Error.RADIO_NOT_AVAILABLE);
        }
    }

    /** The reasons that a reason stands for: 0 to 3 themselves, 4 all, 5 the conditional ones. */
    private static int[] reasons(int reason) {
        if (reason < 0 || reason > 5) {
            throw new CommandException(CommandException.Error.INVALID_ARGUMENTS);
        }
        return reason == 4 ? new int[] {0, 1, 2, 3} : reason == 5 ? new int[] {1, 2, 3} : new int[] {reason};
    }

    private static CallForwardInfo forward(int reason, int status, String number, int timeSeconds) {
        CallForwardInfo cf = new CallForwardInfo();
        cf.status = status;
        cf.reason = reason;
        cf.serviceClass = 1;
        cf.number = number;
        cf.timeSeconds = timeSeconds;
        return cf;
    }

    public IccCard getIccCard() {
        return mSim;
    }

    public boolean getReadPlmnModeFlag() {
        return readPlmnModeFlag;
    }

    public CommandsInterface getCommandsInterface() {
        return this;
    }

    public void iccIO(int command, int fileid, String path, int p1, int p2, int p3, String data,
            String pin2, Message response) {
        // The path and pin2 are ignored, so files are found by id alone and an update needs no
        // PIN2, unlike on a real card.
        answer(response, () -> mSim.io(command, fileid, p1, p2, p3, data));
    }

    public void getIccCardStatus(Message response) {
        answer(response, mSim::getStatus);
    }
}
