// Stand-in for the platform's radio command interface: only the members that this project calls.
package com.android.internal.telephony;

import android.os.Message;

public interface CommandsInterface {
    void iccIO(int command, int fileid, String path, int p1, int p2, int p3, String data,
            String pin2, Message response);
    void getIccCardStatus(Message response);
}
