// Stand-in for the platform's IccUtils: only the member that this project calls.
package com.android.internal.telephony;

import java.util.HexFormat;

public class IccUtils {
    /** Lower-case hex of the bytes; null for null. */
    public static String bytesToHexString(byte[] bytes) {
        return bytes == null ? null : HexFormat.of().formatHex(bytes);
    }
}
