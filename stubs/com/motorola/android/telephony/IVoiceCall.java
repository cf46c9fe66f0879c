// Stand-in for the voice call binder interface that VoiceCallService implements.
package com.motorola.android.telephony;

import android.os.Binder;

import java.util.List;

public interface IVoiceCall {
    int dial(String number);
    int hangup(int callId);
    List<ConnectionInfo> getCurrentConnections();
    int answerCall();
    void setMute(boolean on);
    boolean getMute();
    int startDTMF(char chr);
    int stopDTMF();

    abstract class Stub extends Binder implements IVoiceCall {
    }
}
