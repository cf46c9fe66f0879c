/*
 * Exposes SIM card operations through a binder stub for an AT command service. Each request method
 * starts an asynchronous telephony call and returns at once with AT_OK (0) or AT_ERROR. The
 * outcome arrives later in MyHandler, which runs on the looper of the AtCmdService given to the
 * constructor. Successful results go to every callback in mAtcmd.getCallbacks(); failures go to
 * mAtcmd.onComplete with AT_ERROR. The inner OemCommands helper builds the raw OEM RIL request
 * buffers for opening and closing logical channels and for GSM and AKA authentication, and parses
 * their raw replies. The request methods and the handler stay paired only through the shared
 * message codes below.
 */
package com.motorola.phoneaddons;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.telephony.IccCard;
import com.android.internal.telephony.IccCardApplication;
import com.android.internal.telephony.IccCardStatus;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.uicc.IccIoResult;
import com.motorola.android.telephony.AkaAuthResult;
import com.motorola.android.telephony.GsmAuthResult;
import com.motorola.android.telephony.IAtCmdServiceCallback;
import com.motorola.android.telephony.ISimCardService;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SimCardService extends ISimCardService.Stub {

    private static String TAG = "SimCardService";
    /**
     * Added to several message and command codes; at 0, each sum equals the bare constant, so the
     * case label for OPEN_SIM_SUCCEED is 600. These are compile-time constants, so a change that
     * made two case labels equal would fail to compile.
     */
    private static final int SIMCARDSER_BASE = 0;

    // Handler message codes
    final private static int SIMIO_COMPLETE = 200;
    final private static int SUPPLY_SIM_PIN_C = 300;
    final private static int CHANGE_SIM_PIN_C = 400;
    final private static int GET_APP_IDS_COMPLETE = 500;
    final private static int OPEN_SIM_SUCCEED = 600;
    final private static int CLOSE_SIM_SUCCEED = 700;
    final private static int GSM_AUTH_COMPLETE = 800;
    final private static int AKA_AUTH_COMPLETE = 900;
    /**
     * Matched as a message code in MyHandler. AtcAccessGenericSIM passes mHandler itself to
     * accessGenericSIM rather than a prepared Message.
     */
    final private static int OEM_RIL_REQUEST_CDMA_ACCESS_GENERIC_SIM = 33882131;

    // Command codes reported through onComplete()
    final private static int ACSIMMESS_C = 12000;
    /**
     * First argument to mAtcmd.onComplete when the matching asynchronous request fails.
     */
    final private static int RETRIEVE_SIM_APP_IDS = 30000;
    final private static int OPEN_SIM = 31000;
    final private static int CLOSE_SIM = 32000;
    final private static int GSM_AUTH = 33000;
    final private static int AKA_AUTH = 34000;
    /**
     * Shares the value 600 with OPEN_SIM_SUCCEED. That causes no clash, because this constant is
     * only an onComplete argument and never a message code.
     */
    final private static int CMD_ACCGENSIM = 600;

    // PIN types
    final private static int PIN1 = 7000;
    final private static int PIN2 = 8000;
    final private static int PUK1 = 9000;
    final private static int PUK2 = 10000;

    /**
     * Returned by the request methods and passed as the result argument of onComplete.
     */
    final private static int AT_OK = 0;
    final private static int AT_ERROR = -1;

    private Phone mPhone;
    private AtCmdService mAtcmd;
    /**
     * Holds the last card status from a GET_APP_IDS_COMPLETE reply. It is written only on the
     * handler thread.
     */
    private IccCardStatus mIccCardStatus = null;
    private OemCdmaTelephonyManager oemCdmaTm;
    /**
     * Built on the AtCmdService looper, so all replies are handled one at a time on that thread,
     * not on the binder thread that made the request.
     */
    private Handler mHandler;

    private static final boolean LOG_ENABLED = true;

    /**
     * Takes the default phone and the CDMA manager instance once. A null manager is tolerated here
     * and is checked later in AtcAccessGenericSIM.
     */
    SimCardService(AtCmdService atcmd) {
        mAtcmd = atcmd;
        mPhone = PhoneFactory.getDefaultPhone();
        oemCdmaTm = OemCdmaTelephonyManager.getInstance();
        mHandler = new MyHandler(atcmd.getServiceLooper());
    }

    /**
     * Returns the name of the IccCard.State enum constant, such as READY, as a plain string.
     */
    public String getSimStatus() {

        IccCard.State state = mPhone.getIccCard().getState();

        return state.name();
    }

    public boolean getReadPlmnModeFlag() {
        return mPhone.getReadPlmnModeFlag();
    }

    /**
     * Returns AT_OK as soon as the request is queued, whatever the card later answers. The message
     * carries command in arg1 and fileid in arg2. The handler passes the status words and payload
     * to the callbacks, or reports ACSIMMESS_C with the command on failure.
     */
    public int simIO(int command, int fileid, String path, int p1, int p2,
            int p3, byte[] data, String pin2) {
        if (LOG_ENABLED)
            Log.d(TAG, "enter simIO: command=" + command + ";fileid=" + fileid
                    + ";p1=" + p1 + ";p2=" + p2 + "p3=" + p3);

        // The data bytes become a String through the platform default charset, and a null array is
        // passed on as null.
        mPhone.getCommandsInterface().iccIO(
                command,
                fileid,
                path,
                p1,
                p2,
                p3,
                data == null ? null : new String(data),
                pin2,
                mHandler.obtainMessage(SIMIO_COMPLETE, command, fileid));

        if (LOG_ENABLED)
            Log.d(TAG, "leave simIO");

        return AT_OK;
    }

    /**
     * The type picks one of four card calls. The PUK variants also send newpin as the replacement
     * PIN, and the PIN variants ignore it. The type goes into both arg1 and arg2, so the handler
     * can report which type finished. An unknown type returns AT_ERROR without sending anything,
     * so no later onComplete follows.
     */
    public int supplyPIN(int type, String pin, String newpin) {
        int ret = 0;

        Log.i(TAG, "type=" + type);

        IccCard sim = mPhone.getIccCard();
        switch (type) {
        case PIN1:
            sim.supplyPin(pin,
                    mHandler.obtainMessage(SUPPLY_SIM_PIN_C, type,
                            type));
            break;
        case PIN2:
            sim.supplyPin2(pin,
                    mHandler.obtainMessage(SUPPLY_SIM_PIN_C, type,
                            type));
            break;
        case PUK1:
            sim.supplyPuk(pin, newpin,
                    mHandler.obtainMessage(SUPPLY_SIM_PIN_C, type,
                            type));
            break;
        case PUK2:
            sim.supplyPuk2(pin, newpin,
                    mHandler.obtainMessage(SUPPLY_SIM_PIN_C, type,
                            type));
            break;
        default:
            ret = AT_ERROR;
        }

        return ret;
    }

    /**
     * Only PIN1 (lock password) and PIN2 (FDN password) can be changed. PUK1, PUK2 and any other
     * value fall to the default case and return AT_ERROR with no request sent.
     */
    public int changePIN(int type, String pin, String newpin) {
        int ret = 0;

        Log.i(TAG, "type=" + type);

        IccCard sim = mPhone.getIccCard();
        switch (type) {
        case PIN1:
            sim.changeIccLockPassword(pin, newpin,
                    mHandler.obtainMessage(CHANGE_SIM_PIN_C, type,
                            type));
            break;
        case PIN2:
            sim.changeIccFdnPassword(pin, newpin,
                    mHandler.obtainMessage(CHANGE_SIM_PIN_C, type,
                            type));
            break;
        default:
            ret = AT_ERROR;
        }

        return ret;
    }

    /**
     * Checks application types in a fixed order, and the first match wins. A card that carries
     * both USIM and ISIM reports "USIM", and a card with none of the five reports "NONE".
     */
    public String getSimType() {
        String cardType = "NONE";
        IccCard card = mPhone.getIccCard();

        if (card.isApplicationOnIcc(IccCardApplication.AppType.APPTYPE_USIM)) {
            cardType = "USIM";
        } else if (card.isApplicationOnIcc(IccCardApplication.AppType.APPTYPE_SIM)) {
            cardType = "SIM";
        } else if (card.isApplicationOnIcc(IccCardApplication.AppType.APPTYPE_CSIM)) {
            cardType = "CSIM";
        } else if (card.isApplicationOnIcc(IccCardApplication.AppType.APPTYPE_RUIM)) {
            cardType = "RUIM";
        } else if (card.isApplicationOnIcc(IccCardApplication.AppType.APPTYPE_ISIM)) {
            cardType = "ISIM";
        }
        return cardType;
    }

    /**
     * Always returns 0. The message is built with no args, so arg1 is 0 when the handler later
     * reports an error for this request.
     */
    public int retrieveSimAppIds() {
        mPhone.getCommandsInterface().getIccCardStatus(
                mHandler.obtainMessage(SIMCARDSER_BASE + GET_APP_IDS_COMPLETE));
        return 0;
    }

    /**
     * appid is a hex string, two characters per byte. A null buffer from the builder means writing
     * the request failed, so nothing is sent. A successful reply is turned into a hex session id
     * in the OPEN_SIM_SUCCEED case.
     */
    public int openSimSession(String appid) {
        byte[] oembyte = mOem.openSimLogicalChannel(appid);
        if (oembyte == null)
            return AT_ERROR;

        mPhone.invokeOemRilRequestRaw(
                oembyte,
                mHandler.obtainMessage(SIMCARDSER_BASE + OPEN_SIM_SUCCEED));
        return 0;
    }

    /**
     * sessionid is expected in the hex form produced by toSimSessionId: 8 characters, which become
     * 4 bytes.
     */
    public int closeSimSession(String sessionid) {
        byte[] oembyte = mOem.closeSimLogicalChannel(sessionid);
        if (oembyte == null)
            return AT_ERROR;

        mPhone.invokeOemRilRequestRaw(
                oembyte,
                mHandler.obtainMessage(SIMCARDSER_BASE + CLOSE_SIM_SUCCEED));
        return 0;
    }

    /**
     * The reply is parsed by toGsmAuthResult. Only a 4-byte SRES with an 8-byte Kc reaches the
     * callbacks.
     */
    public int gsmAuthentication(byte[] rand) {
        byte[] oembyte = mOem.getGsmAuthentication(rand);
        if (oembyte == null)
            return AT_ERROR;

        mPhone.invokeOemRilRequestRaw(
                oembyte,
                mHandler.obtainMessage(SIMCARDSER_BASE + GSM_AUTH_COMPLETE));
        return 0;
    }

    /**
     * The reply is parsed by toAkaAuthResult, which splits the success and synchronization-failure
     * layouts on the cause byte.
     */
    public int akaAuthentication(byte[] rand, byte[] autn) {
        byte[] oembyte = mOem.getAkaAuthentication(rand, autn);
        if (oembyte == null)
            return AT_ERROR;

        mPhone.invokeOemRilRequestRaw(
                oembyte,
                mHandler.obtainMessage(SIMCARDSER_BASE + AKA_AUTH_COMPLETE));
        return 0;
    }

    /**
     * Returns AT_ERROR only when no CDMA manager instance exists. Otherwise len and command are
     * passed through unchanged, and the reply arrives as OEM_RIL_REQUEST_CDMA_ACCESS_GENERIC_SIM.
     */
    public int AtcAccessGenericSIM(int len, byte[] command) {
        Log.i(TAG, "+ AtcAccessGenericSIM()");
        int ret;

        if (null != oemCdmaTm) {
            oemCdmaTm.accessGenericSIM(len, command, mHandler);
            ret = AT_OK;
        } else
            ret = AT_ERROR;

        return ret;
    }

    /**
     * Runs on the service looper and turns each telephony reply into either callback calls or an
     * onComplete report.
     */
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Every message must carry an AsyncResult in obj, because ar.exception is read at once.
         * Each callback loop locks the Vector, which is the same monitor its own synchronized
         * methods use, so the list cannot change mid-iteration. A RemoteException from one
         * callback is logged, and the loop goes on to the rest.
         */
        public void handleMessage(Message inMsg) {
            Vector<IAtCmdServiceCallback> v = mAtcmd.getCallbacks();
            AsyncResult ar = (AsyncResult) inMsg.obj;

            if (ar.exception == null) {
                Log.d(TAG, "to handle msg:" + inMsg.what);
                switch (inMsg.what) {

                // Each callback receives the two status words and the payload of the IccIoResult.
                case SIMIO_COMPLETE:
                    IccIoResult ioret = (IccIoResult) ar.result;
                    synchronized (v) {
                        for (IAtCmdServiceCallback cb : v) {
                            try {
                                cb.onSIMIOComplete(ioret.getsw1(),
                                        ioret.getsw2(), ioret.getPayload());
                            } catch (RemoteException e) {
                                Log.e(TAG, "exception=" + e);
                            }
                        }
                    }

                    break;

                // arg1 holds the PIN type, so a successful PIN1 entry reports onComplete(7000,
                // 300, 0).
                case SUPPLY_SIM_PIN_C:
                    mAtcmd.onComplete(inMsg.arg1, SUPPLY_SIM_PIN_C,
                            AT_OK);
                    break;

                case CHANGE_SIM_PIN_C:
                    mAtcmd.onComplete(inMsg.arg1, CHANGE_SIM_PIN_C,
                            AT_OK);
                    break;

                case (SIMCARDSER_BASE + GET_APP_IDS_COMPLETE):

                    // Applications that come back null are skipped, so the list can be shorter
                    // than getNumApplications(). Each entry reads "APP_TYPE=<type> APP_ID=<aid>".
                    // The list is created here, so callbacks receive it even when it is empty.
                    List<String> simAppIds = new ArrayList<String>();
                    mIccCardStatus = (IccCardStatus) ar.result;
                    int simNumApps = mIccCardStatus.getNumApplications();
                    for (int i = 0; i < simNumApps; i++) {
                        IccCardApplication app = mIccCardStatus
                                .getApplication(i);
                        if (app != null) {
                            String appId = "APP_TYPE=" + app.app_type
                                    + " APP_ID=" + app.aid;
                            simAppIds.add(appId);
                        }
                    }

                    if (simAppIds != null) {
                        Vector<IAtCmdServiceCallback> cbk = mAtcmd
                                .getCallbacks();
                        synchronized (cbk) {
                            for (IAtCmdServiceCallback cb : cbk) {
                                try {
                                    cb.onRetrieveSimAppIdsComplete(simAppIds);
                                } catch (RemoteException e) {
                                    Log.e(TAG, "exception=" + e);
                                }
                            }
                        }
                    } else {
                        mAtcmd.onComplete(SIMCARDSER_BASE + RETRIEVE_SIM_APP_IDS, inMsg.arg1,
                                AT_ERROR);
                    }

                    break;
                // sessionId stays null if the reply is missing, its status byte is nonzero, or it
                // is too short. Any of these reports OPEN_SIM with AT_ERROR.
                case (SIMCARDSER_BASE + OPEN_SIM_SUCCEED):

                    String sessionId = null;
                    byte[] openchoresponse = (byte[]) ar.result;
                    if (openchoresponse != null) {
                        sessionId = mOem.toSimSessionId(openchoresponse);
                        if (sessionId != null) {
                            Vector<IAtCmdServiceCallback> cbk = mAtcmd
                                    .getCallbacks();
                            synchronized (cbk) {
                                for (IAtCmdServiceCallback cb : cbk) {
                                    try {
                                        cb.onOpenSimSessionComplete(sessionId);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                    if (sessionId == null) {
                        mAtcmd.onComplete(SIMCARDSER_BASE + OPEN_SIM, inMsg.arg1,
                                AT_ERROR);
                    }

                    break;

                // The first reply byte is the result code. readByte sign-extends, so 0xFF reads as
                // -1. That value, a null reply and an empty reply (EOFException swallowed,
                // errorCode left at -1) all report CLOSE_SIM with AT_ERROR. For example, a reply
                // of {0x05} gives callbacks the value 5.
                case (SIMCARDSER_BASE + CLOSE_SIM_SUCCEED):

                    byte[] closechoresponse = (byte[]) ar.result;
                    int errorCode = AT_ERROR;
                    if (closechoresponse != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(
                                closechoresponse);
                        DataInputStream dis = new DataInputStream(bis);

                        try {
                            errorCode = dis.readByte();
                        } catch (IOException e) {
                        }
                        if (errorCode != -1) {

                            Vector<IAtCmdServiceCallback> cbk = mAtcmd
                                    .getCallbacks();
                            synchronized (cbk) {
                                for (IAtCmdServiceCallback cb : cbk) {
                                    try {
                                        cb.onCloseSimSessionComplete(errorCode);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                    if (errorCode == -1) {
                        mAtcmd.onComplete(SIMCARDSER_BASE + CLOSE_SIM, inMsg.arg1,
                                AT_ERROR);
                    }

                    break;

                // gsmres stays null when the reply is missing or the lengths are not 4 and 8, and
                // that case reports GSM_AUTH with AT_ERROR.
                case (SIMCARDSER_BASE + GSM_AUTH_COMPLETE):
                    byte[] gsmresponse = (byte[]) ar.result;
                    GsmAuthResult gsmres = null;
                    if (gsmresponse != null) {
                        gsmres = mOem.toGsmAuthResult(gsmresponse);
                        if (gsmres != null) {
                            Vector<IAtCmdServiceCallback> cbk = mAtcmd
                                    .getCallbacks();
                            synchronized (cbk) {
                                for (IAtCmdServiceCallback cb : cbk) {
                                    try {
                                        cb.onGsmAuthenticationComplete(gsmres);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                    if (gsmres == null) {
                        mAtcmd.onComplete(SIMCARDSER_BASE + GSM_AUTH, inMsg.arg1,
                                AT_ERROR);
                    }

                    break;

                // Inside this branch ar.exception is null, so the status passed is SUCCESS. The
                // detail comes from the cause byte that toAkaAuthResult parses.
                case (SIMCARDSER_BASE + AKA_AUTH_COMPLETE):
                    byte[] akaresponse = (byte[]) ar.result;
                    AkaAuthResult akares = null;
                    if (akaresponse != null) {
                        akares = mOem
                                .toAkaAuthResult(((ar.exception == null) ? AkaAuthResult.Status.SUCCESS
                                        : AkaAuthResult.Status.FAILURE),
                                        akaresponse);
                        if (akares != null) {
                            Vector<IAtCmdServiceCallback> cbk = mAtcmd
                                    .getCallbacks();
                            synchronized (cbk) {
                                for (IAtCmdServiceCallback cb : cbk) {
                                    try {
                                        cb.onAkaAuthenticationComplete(akares);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "exception=" + e);
                                    }
                                }
                            }
                        }
                    }
                    if (akares == null) {
                        mAtcmd.onComplete(SIMCARDSER_BASE + AKA_AUTH, inMsg.arg1,
                                AT_ERROR);
                    }

                    break;

                // ar.result must be a byte array; its length is logged before the raw bytes go to
                // every callback unchanged.
                case OEM_RIL_REQUEST_CDMA_ACCESS_GENERIC_SIM:
                    Log.d(TAG,
                            "Dana debug, enter OEM_RIL_REQUEST_CDMA_ACCESS_GENERIC_SIM:"
                                    + ar.result);
                    Log.d(TAG,
                            "Dana debug, length:"
                                    + ((byte[]) ar.result).length);
                    synchronized (v) {
                        for (IAtCmdServiceCallback cb : v) {
                            try {
                                cb.onACCSIMComplete((byte[]) ar.result);
                            } catch (RemoteException e) {
                                Log.e(TAG, "exception=" + e);
                            }
                        }
                    }

                    break;

                // Unknown message codes are ignored.
                default:
                    break;
                }
            } else {
                // Each failed request maps to one onComplete call with AT_ERROR. The PIN cases
                // pass the type first and the message code second. The other cases pass their
                // command code first and arg1 second.
                switch (inMsg.what) {

                // arg1 here is the ICC command number that simIO stored.
                case SIMIO_COMPLETE:
                    mAtcmd.onComplete(ACSIMMESS_C, inMsg.arg1, AT_ERROR);
                    break;
                case SUPPLY_SIM_PIN_C:
                    mAtcmd.onComplete(inMsg.arg1, SUPPLY_SIM_PIN_C,
                            AT_ERROR);
                    break;

                case CHANGE_SIM_PIN_C:
                    mAtcmd.onComplete(inMsg.arg1, CHANGE_SIM_PIN_C,
                            AT_ERROR);

                    break;

                case (SIMCARDSER_BASE + GET_APP_IDS_COMPLETE):
                    mAtcmd.onComplete(SIMCARDSER_BASE + RETRIEVE_SIM_APP_IDS, inMsg.arg1,
                            AT_ERROR);

                    break;

                case (SIMCARDSER_BASE + OPEN_SIM_SUCCEED):
                    mAtcmd.onComplete(SIMCARDSER_BASE + OPEN_SIM, inMsg.arg1,
                            AT_ERROR);

                    break;

                case (SIMCARDSER_BASE + CLOSE_SIM_SUCCEED):
                    mAtcmd.onComplete(SIMCARDSER_BASE + CLOSE_SIM, inMsg.arg1,
                            AT_ERROR);

                    break;

                case (SIMCARDSER_BASE + GSM_AUTH_COMPLETE):

                    mAtcmd.onComplete(SIMCARDSER_BASE + GSM_AUTH, inMsg.arg1,
                            AT_ERROR);

                    break;

                case (SIMCARDSER_BASE + AKA_AUTH_COMPLETE):

                    mAtcmd.onComplete(SIMCARDSER_BASE + AKA_AUTH, inMsg.arg1,
                            AT_ERROR);

                    break;

                // Reports CMD_ACCGENSIM. arg1 is whatever the manager put into its message.
                case OEM_RIL_REQUEST_CDMA_ACCESS_GENERIC_SIM:
                    Log.e(TAG, "Dana debug, error occur:");
                    mAtcmd.onComplete(CMD_ACCGENSIM, inMsg.arg1, AT_ERROR);
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Each request it builds is a 4-byte big-endian function tag, then a 4-byte big-endian payload
     * length, then the payload. A boolean framework resource, read on every call, chooses between
     * the CDMA and UMTS tag sets; both branches write the same length and payload.
     */
    private class OemCommands {
        final int OEM_UMTS_CCHO_FUNCTAG = 0x10a0006;
        final int OEM_UMTS_CCHC_FUNCTAG = 0x10a0007;
        final int OEM_UMTS_2G_AUTH_FUNCTAG = 0x10a000b;
        final int OEM_UMTS_3G_AUTH_FUNCTAG = 0x10a000a;
        final int OEM_CDMA_CCHO_FUNCTAG = 0x20a0006;
        final int OEM_CDMA_CCHC_FUNCTAG = 0x20a0007;
        final int OEM_CDMA_2G_AUTH_FUNCTAG = 0x20a000b;
        final int OEM_CDMA_3G_AUTH_FUNCTAG = 0x20a000a;
        final int SIZE_OF_BYTE = 1;
        final int SIZE_OF_SHORT = 2;
        final int SIZE_OF_INT = 4;

        private OemCommands() {
        }

        /**
         * Writes two uppercase hex digits per byte, padding single digits with a leading zero. For
         * example, {0x0A, 0xFF} becomes "0AFF", and an empty array becomes "".
         */
        public String Bytes2HexString(byte[] b) {
            String ret = "";
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                ret += hex.toUpperCase();
            }
            return ret;
        }

        /**
         * Parses each ASCII character as one hex digit through Byte.decode. The high digit is
         * shifted left 4 and combined by XOR, which acts as OR because the shifted value's low
         * nibble is zero. For example, '3' and 'F' give 0x30 ^ 0x0F = 0x3F. A non-hex character
         * throws NumberFormatException, which the builders' IOException handlers do not catch.
         */
        public byte uniteBytes(byte src0, byte src1) {
            byte b0 = Byte.decode("0x" + new String(new byte[] { src0 }));
            b0 = (byte) (b0 << 4);
            byte b1 = Byte.decode("0x" + new String(new byte[] { src1 }));
            byte ret = (byte) (b0 ^ b1);
            return ret;
        }

        /**
         * Yields length/2 bytes, so a trailing odd character is dropped. For example, "3F00"
         * becomes {0x3F, 0x00}.
         */
        public byte[] HexString2Bytes(String src) {
            int len = src.length() / 2;
            byte[] ret = new byte[len];
            byte[] tmp = src.getBytes();
            for (int i = 0; i < len; i++) {
                ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
            }

            return ret.clone();
        }

        /**
         * Writes the same four bytes as DataOutputStream.writeInt, for example 5 becomes 00 00 00
         * 05.
         */
        private void writeIntBigEndian(DataOutputStream dos, int val) throws IOException {

            dos.writeByte((byte) (val >> 24));
            dos.writeByte((byte) (val >> 16));
            dos.writeByte((byte) (val >> 8));
            dos.writeByte((byte) (val));
        }

        /**
         * The payload is one AID-length byte followed by the AID bytes, and msglen counts both.
         * For example, appid "A000" gives appidlen 2 and msglen 3. The buffer is then the tag, 00
         * 00 00 03, 02, A0 00: 11 bytes in total.
         */
        byte[] openSimLogicalChannel(String appid) {
            int appidlen = appid.length() / 2;
            int msglen = SIZE_OF_BYTE + appidlen;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
        	byte [] bs = null;


            try {


    			boolean sim_with_cdma_modem = mAtcmd.getResources().getBoolean(17891437);


    			if(sim_with_cdma_modem)
                {
    	             writeIntBigEndian(dos, OEM_CDMA_CCHO_FUNCTAG);
    			}
				else
				{
    	             writeIntBigEndian(dos, OEM_UMTS_CCHO_FUNCTAG);
				}

    			if(sim_with_cdma_modem)
                {
                    writeIntBigEndian(dos, msglen);
                }
				else
				{
					writeIntBigEndian(dos, msglen);   
				}
				
				// writeByte keeps only the low 8 bits of appidlen.
				dos.writeByte(appidlen);
				dos.write(HexString2Bytes(appid));
				

			} catch (IOException e) {
				return bs;
			}
			bs = bos.toByteArray();
			return bs;
        }

        /**
         * Unlike the open request, the payload is the session id bytes alone, with no length
         * prefix. For example, "0000ABCD" gives msglen 4 and a 12-byte buffer.
         */
        byte[] closeSimLogicalChannel(String sessionid) {
            int msglen = sessionid.length() / 2;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
        	byte[] bs = null;


            try {

    			boolean sim_with_cdma_modem = mAtcmd.getResources().getBoolean(17891437);


    			if(sim_with_cdma_modem)
                {
    	             writeIntBigEndian(dos, OEM_CDMA_CCHC_FUNCTAG);
    			}
				else
				{
    	             writeIntBigEndian(dos, OEM_UMTS_CCHC_FUNCTAG);
				}

    			if(sim_with_cdma_modem)
                {
                    writeIntBigEndian(dos, msglen);
                }
				else
				{
					writeIntBigEndian(dos, msglen);   
				}
				
				dos.write(HexString2Bytes(sessionid));
				

			} catch (IOException e) {
				return bs;
    	    }
            bs = bos.toByteArray();
		    return bs;
        }

        /**
         * The payload is a zero byte, a rand-length byte, then rand, so msglen is rand.length + 2.
         * A 16-byte rand gives msglen 18 and a 26-byte buffer.
         */
        byte[] getGsmAuthentication(byte[] rand) {
            int msglen = rand.length + SIZE_OF_BYTE + SIZE_OF_BYTE;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            byte[] bs = null;
            try {

    			boolean sim_with_cdma_modem = mAtcmd.getResources().getBoolean(17891437);


    			if(sim_with_cdma_modem)
                {
    	             writeIntBigEndian(dos, OEM_CDMA_2G_AUTH_FUNCTAG);
    			}
				else
				{
    	             writeIntBigEndian(dos, OEM_UMTS_2G_AUTH_FUNCTAG);
				}

                if(sim_with_cdma_modem)
                {
                    writeIntBigEndian(dos, msglen);
    	             dos.writeByte(0);
                     dos.writeByte(rand.length);
                     dos.write(rand);
                }
				else
				{
					writeIntBigEndian(dos, msglen);   
                    dos.writeByte(0);
                    dos.writeByte(rand.length);
                    dos.write(rand);
				}
				

			} catch (IOException e) {
				return bs;
			}
            bs = bos.toByteArray();
		    return bs;

        }

        /**
         * The payload is a zero byte, then rand and autn, each preceded by its length byte, so
         * msglen is rand.length + autn.length + 3. With 16 bytes each, msglen is 35 and the buffer
         * is 43 bytes.
         */
        byte[] getAkaAuthentication(byte[] rand, byte[] autn) {
            int msglen = rand.length + SIZE_OF_BYTE + SIZE_OF_BYTE + SIZE_OF_BYTE
                    + autn.length;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            byte[] bs = null;
            try {

    			boolean sim_with_cdma_modem = mAtcmd.getResources().getBoolean(17891437);


    			if(sim_with_cdma_modem)
                {
    	             writeIntBigEndian(dos, OEM_CDMA_3G_AUTH_FUNCTAG);
    			}
				else
				{
    	             writeIntBigEndian(dos, OEM_UMTS_3G_AUTH_FUNCTAG);
				}

    			if(sim_with_cdma_modem)
                {
                    writeIntBigEndian(dos, msglen);
    	            dos.writeByte(0);
                    dos.writeByte(rand.length);
                    dos.write(rand);
                    dos.writeByte(autn.length);
                    dos.write(autn);
                }
				else
				{
				    writeIntBigEndian(dos, msglen);   
                    dos.writeByte(0);
                    dos.writeByte(rand.length);
                    dos.write(rand);
                    dos.writeByte(autn.length);
                    dos.write(autn);   
				}
				

			} catch (IOException e) {
				return bs;
			}
            bs = bos.toByteArray();
		    return bs;
        }

        /**
         * Expects a status byte of 0 followed by 4 id bytes, which become 8 hex characters. For
         * example, {00, 00, 00, 00, 01} gives "00000001". A nonzero status, or a reply too short
         * (EOFException logged), returns null.
         */
        String toSimSessionId(byte[] b) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bis);
            byte[] sessionId = new byte[4];
            try {
                int status = dis.readByte();
                if (status == 0) {
                    sessionId[0] = dis.readByte();
                    sessionId[1] = dis.readByte();
                    sessionId[2] = dis.readByte();
                    sessionId[3] = dis.readByte();
                    return Bytes2HexString(sessionId);
                }
            } catch (IOException e) {
                Log.e(TAG, "Invalid session id");
            }
            return null;
        }

        /**
         * Skips the first byte, then reads SRES and Kc, each prefixed by its length. A short
         * buffer makes read() fill fewer bytes than the array holds without throwing, and the
         * length check does not detect that.
         */
        GsmAuthResult toGsmAuthResult(byte[] b) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bis);
            GsmAuthResult res = null;
            try {
                dis.readByte();
                int sresLen = dis.readByte();
                byte[] sres = new byte[sresLen];
                dis.read(sres);
                int kcLen = dis.readByte();
                byte[] kc = new byte[kcLen];
                dis.read(kc);
                if (sresLen == 4 && kcLen == 8) {
                    res = new GsmAuthResult(sres, kc);
                }
            } catch (IOException e) {
                Log.d(TAG, "Invalid GSM Authentication Result encoding");
            }
            return res;
        }

        /**
         * Skips two bytes, then reads a cause byte. A raw cause of -37 becomes 0 and -36 becomes
         * 4. Cause 4 reads a length-prefixed AUTS. Cause 0 reads RES, CK, IK and Kc, each
         * length-prefixed, in that order. Any other cause leaves every array null, but a result
         * object is still built. An IOException returns null.
         */
        AkaAuthResult toAkaAuthResult(AkaAuthResult.Status status, byte[] b) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bis);
            AkaAuthResult authRes = null;

            byte[] ck = null;
            byte[] ik = null;
            byte[] kc = null;
            byte[] res = null;
            byte[] auts = null;
            try {
                dis.skipBytes(2);
                byte failureCause = dis.readByte();
                if (failureCause == -37) {
                    failureCause = 0;
                } else if (failureCause == -36) {
                    failureCause = 4;
                }
                if (failureCause == 4) {
                    /* synchronization failure */
                    int autsLen = dis.readByte();
                    auts = new byte[autsLen];
                    dis.read(auts);
                } else if (failureCause == 0 && b.length > 1) {
                    /* Success */
                    int resLen = dis.readByte();
                    res = new byte[resLen];
                    dis.read(res);
                    int ckLen = dis.readByte();
                    ck = new byte[ckLen];
                    dis.read(ck);
                    int ikLen = dis.readByte();
                    ik = new byte[ikLen];
                    dis.read(ik);
                    int kcLen = dis.readByte();
                    kc = new byte[kcLen];
                    dis.read(kc);
                }
                authRes = new AkaAuthResult(status, failureCause, ck, ik, kc,
                        res, auts);
            } catch (IOException e) {
                Log.d(TAG, "Invalid AKA Authentication Result encoding");
            }
            return authRes;
        }

    }
    /**
     * Initialized with the instance fields, before the constructor body runs, so the request
     * methods can use it on any call.
     */
    OemCommands mOem = new OemCommands();
}
