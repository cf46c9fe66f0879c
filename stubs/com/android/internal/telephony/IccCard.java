// Stand-in for the SIM card: its PINs, applications, files, logical channels and authentication,
// answered as the platform's IccCard and the radio's SIM requests would be.
package com.android.internal.telephony;

import android.os.Message;

import com.android.internal.telephony.IccCardApplication.AppType;
import com.android.internal.telephony.uicc.IccIoResult;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IccCard {
    public enum State { PIN_REQUIRED, PUK_REQUIRED, READY }

    private static final int PIN = 0;
    private static final int PIN2 = 1;
    private static final int TRIES = 3;

    /** The applications on the card; the host may choose others. */
    public final List<IccCardApplication> applications = new ArrayList<IccCardApplication>(Arrays.asList(
            new IccCardApplication(AppType.APPTYPE_USIM, "a0000000871002ff49ff0589"),
            new IccCardApplication(AppType.APPTYPE_ISIM, "a0000000871004ff49ff0589")));

    final String[] mPins = {"1234", "5678"};
    private final String[] mPuks = {"12345678", "87654321"};
    private final int[] mTries = {TRIES, TRIES};
    private boolean mPinVerified;
    private final Map<Integer, byte[]> mFiles = new HashMap<Integer, byte[]>();
    private byte[] mSelected;
    private final Set<Integer> mChannels = new HashSet<Integer>();
    private int mLastChannel;
    private long mLastSqn;
    private final SecretKeySpec mKey = new SecretKeySpec("stand-in SIM key".getBytes(), "HmacSHA256");

    IccCard() {
        mFiles.put(0x2FE2, HexFormat.of().parseHex("98103214325476981000")); // EF ICCID
        mFiles.put(0x6F07, HexFormat.of().parseHex("082910101032547698")); // EF IMSI
    }

    public synchronized State getState() {
        return mTries[PIN] == 0 ? State.PUK_REQUIRED : mPinVerified ? State.READY : State.PIN_REQUIRED;
    }

    public synchronized boolean isApplicationOnIcc(AppType type) {
        for (IccCardApplication app : applications) {
            if (app.app_type == type) {
                return true;
            }
        }
        return false;
    }

    public synchronized void supplyPin(String pin, Message response) {
        StandInRadio.answer(response, () -> {
            verify(PIN, pin);
            mPinVerified = true;
            return null;
        });
    }

    public synchronized void supplyPin2(String pin2, Message response) {
        StandInRadio.answer(response, () -> {
            verify(PIN2, pin2);
            return null;
        });
    }

    public synchronized void supplyPuk(String puk, String newPin, Message response) {
        StandInRadio.answer(response, () -> unblock(PIN, puk, newPin));
    }

    public synchronized void supplyPuk2(String puk2, String newPin2, Message response) {
        StandInRadio.answer(response, () -> unblock(PIN2, puk2, newPin2));
    }

    public synchronized void changeIccLockPassword(String oldPin, String newPin, Message response) {
        StandInRadio.answer(response, () -> change(PIN, oldPin, newPin));
    }

    public synchronized void changeIccFdnPassword(String oldPin2, String newPin2, Message response) {
        StandInRadio.answer(response, () -> change(PIN2, oldPin2, newPin2));
    }

    /** A wrong code costs one of its tries; with none left only its PUK helps. */
    private void verify(int which, String code) {
        if (mTries[which] > 0 && mPins[which].equals(code)) {
            mTries[which] = TRIES;
            return;
        }
        mTries[which] = Math.max(0, mTries[which] - 1);
        throw new CommandException(CommandException.Error.PASSWORD_INCORRECT);
    }

    private Object unblock(int which, String puk, String newPin) {
        if (!mPuks[which].equals(puk)) {
            throw new CommandException(CommandException.Error.PASSWORD_INCORRECT);
        }
        mPins[which] = newPin;
        mTries[which] = TRIES;
        mPinVerified |= which == PIN;
        return null;
    }

    private Object change(int which, String oldPin, String newPin) {
        verify(which, oldPin);
        mPins[which] = newPin;
        return null;
    }

    synchronized IccCardStatus getStatus() {
        return new IccCardStatus(applications);
    }

    /** READ BINARY (176) and UPDATE BINARY (214, data in hex) at offset (p1 << 8) + p2. */
    synchronized IccIoResult io(int command, int fileid, int p1, int p2, int p3, String data) {
        if (command != 176 && command != 214) {
            throw new CommandException(CommandException.Error.REQUEST_NOT_SUPPORTED);
        }
        byte[] file = mFiles.get(fileid);
        if (file == null) {
            return new IccIoResult(0x6A, 0x82, null); // file not found
        }
        int offset = (p1 << 8) + p2;
        if (command == 176) {
            return new IccIoResult(0x90, 0x00, Arrays.copyOfRange(file, offset, offset + p3));
        }
        byte[] bytes = HexFormat.of().parseHex(data);
        System.arraycopy(bytes, 0, file, offset, bytes.length);
        return new IccIoResult(0x90, 0x00, null);
    }

    /** Answers an APDU: SELECT (0xA4) of a file id, then READ BINARY (0xB0) of that file. */
    public synchronized byte[] transmit(byte[] apdu) {
        switch (apdu[1]) {
        case (byte) 0xA4:
            mSelected = mFiles.get(((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF));
            return mSelected == null ? new byte[] {0x6A, (byte) 0x82} : new byte[] {(byte) 0x90, 0x00};
        case (byte) 0xB0:
            if (mSelected == null) {
                return new byte[] {0x6A, (byte) 0x82};
            }
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int length = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : mSelected.length - offset;
            byte[] out = Arrays.copyOfRange(mSelected, offset, offset + length + 2);
            out[length] = (byte) 0x90;
            out[length + 1] = 0x00;
            return out;
        default:
            return new byte[] {0x6D, 0x00}; // instruction not supported
        }
    }

    /**
     * Answers the radio's OEM SIM requests: a big-endian function tag (UMTS 0x010a.... or
     * CDMA 0x020a....), the payload's length, then the payload.
     */
    synchronized byte[] oem(ByteBuffer request) throws GeneralSecurityException {
        int tag = request.getInt() & 0xFFFFFF;
        if (request.getInt() != request.remaining()) {
            throw new CommandException(CommandException.Error.INVALID_ARGUMENTS);
        }
        switch (tag) {
        case 0x0A0006: { // open a logical channel on an application: AID length, AID
            String aid = IccUtils.bytesToHexString(read(request));
            for (IccCardApplication app : applications) {
                if (app.aid.equalsIgnoreCase(aid)) {
                    mChannels.add(++mLastChannel);
                    return ByteBuffer.allocate(5).put((byte) 0).putInt(mLastChannel).array();
                }
            }
            return new byte[] {0x01}; // a non-zero status: no such application
        }
        case 0x0A0007: // close a logical channel: its number
            if (!mChannels.remove(request.getInt())) {
                throw new CommandException(CommandException.Error.NO_SUCH_ELEMENT);
            }
            return new byte[] {0x00};
        case 0x0A000B: { // GSM authentication: 0, RAND length, RAND
            request.get();
            byte[] out = derive('G', read(request));
            return lengthValues(new byte[] {0x00}, Arrays.copyOf(out, 4), Arrays.copyOfRange(out, 4, 12));
        }
        case 0x0A000A: { // AKA: 0, RAND length, RAND, AUTN length, AUTN (SQN in its first 6 bytes)
            request.get();
            byte[] rand = read(request);
            long sqn = ByteBuffer.allocate(8).put(new byte[2]).put(read(request), 0, 6).getLong(0);
            if (sqn <= mLastSqn) { // synchronisation failure: AUTS carries the card's SQN
                byte[] auts = ByteBuffer.allocate(14).putLong(mLastSqn << 16).array();
                System.arraycopy(derive('S', rand), 0, auts, 6, 8);
                return lengthValues(new byte[] {0x00, 0x00, (byte) 0xDC}, auts);
            }
            mLastSqn = sqn;
            return lengthValues(new byte[] {0x00, 0x00, (byte) 0xDB}, Arrays.copyOf(derive('R', rand), 8),
                    Arrays.copyOf(derive('C', rand), 16), Arrays.copyOf(derive('I', rand), 16),
                    Arrays.copyOf(derive('K', rand), 8));
        }
        default:
            throw new CommandException(CommandException.Error.REQUEST_NOT_SUPPORTED);
        }
    }

    /** A length byte, then as many bytes. */
    private static byte[] read(ByteBuffer request) {
        byte[] value = new byte[request.get() & 0xFF];
        request.get(value);
        return value;
    }

    /** The head, then each value behind its length byte. */
    private static byte[] lengthValues(byte[] head, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        for (byte[] value : values) {
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /** 32 bytes that the card's key makes of a label and the RAND. */
    private byte[] derive(char label, byte[] rand) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(mKey);
        mac.update((byte) label);
        return mac.doFinal(rand);
    }
}
