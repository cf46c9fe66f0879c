// Stand-in for the CDMA OEM telephony manager: keeps the MRU and APN tables, and passes generic
// SIM access to the stand-in SIM.
package com.motorola.android.telephony.cdma;

import android.os.Handler;
import android.os.Message;

import com.android.internal.telephony.CommandException;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.StandInRadio;

import java.util.Map;
import java.util.TreeMap;

public class OemCdmaTelephonyManager {
    public enum VZW_APN_MRU_Operation {
        CLEAR_MRU_TABLE, EDIT_MRU_TABLE, QUERY_MRU_TABLE, EDIT_APN_TABLE, QUERY_APN_TABLE
    }

    /** The what of a generic SIM access answer. */
    private static final int ACCESS_GENERIC_SIM_DONE = 33882131;
    private static final OemCdmaTelephonyManager sInstance = new OemCdmaTelephonyManager();

    private final Map<Integer, String> mMru = new TreeMap<Integer, String>();
    private final Map<Integer, String> mApn = new TreeMap<Integer, String>();

    public static OemCdmaTelephonyManager getInstance() {
        return sInstance;
    }

    /**
     * MRU rows are "entry,rat,band,chann", APN rows "wapn,apnni,apned,apntype,apntime", each kept
     * by its first field; edit answers the row, query every row, clear empties the MRU table.
     */
    public synchronized void operateVZWAPNMRUTable(VZW_APN_MRU_Operation op, String payload,
            Message response) {
        StandInRadio.answer(response, () -> {
            switch (op) {
            case CLEAR_MRU_TABLE:
                mMru.clear();
                return new String[0];
            case EDIT_MRU_TABLE:
                return edit(mMru, payload);
            case EDIT_APN_TABLE:
                return edit(mApn, payload);
            case QUERY_MRU_TABLE:
                return mMru.values().toArray(new String[0]);
            default:
                return mApn.values().toArray(new String[0]);
            }
        });
    }

    private static String[] edit(Map<Integer, String> table, String payload) {
        String row = payload.replaceFirst(",*$", "");
        table.put(Integer.parseUnsignedInt(row.split(",")[0]), row);
        return new String[] {row};
    }

    /** Sends the APDU to the SIM; its answer comes as message 33882131 of the handler. */
    public void accessGenericSIM(int len, byte[] apdu, Handler handler) {
        StandInRadio.answer(handler.obtainMessage(ACCESS_GENERIC_SIM_DONE), () -> {
            if (len != apdu.length) {
                throw new CommandException(CommandException.Error.INVALID_ARGUMENTS);
            }
            return PhoneFactory.getDefaultPhone().getIccCard().transmit(apdu);
        });
    }
}
