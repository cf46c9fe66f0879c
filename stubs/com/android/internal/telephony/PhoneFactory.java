// Stand-in for the platform's PhoneFactory: makes and hands out the stand-in radio.
package com.android.internal.telephony;

import android.content.Context;

public class PhoneFactory {
    private static Phone sPhone;

    /** The phone process's part: makes the default phone before anything asks for it. */
    public static void makeDefaultPhone(Context context) {
        sPhone = new StandInRadio(context);
    }

    public static Phone getDefaultPhone() {
        if (sPhone == null) {
            throw new IllegalStateException("Default phone hasn't been made yet");
        }
        return sPhone;
    }
}
