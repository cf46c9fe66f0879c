// Stand-in for the platform's phone interface: only the members that this project calls.
package com.android.internal.telephony;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;

/**
 * Declares only the phone calls that this project makes; StandInRadio implements it together with
 * CommandsInterface, so each request is answered from that class's own state rather than by a
 * modem.
 */
public interface Phone {
    Context getContext();
    String getPhoneName();
    ServiceState getServiceState();
    void setRadioPower(boolean power);
    void registerForServiceStateChanged(Handler h, int what, Object obj);
    void unregisterForServiceStateChanged(Handler h);
    void registerRilError(Handler h, int what, Object obj);
    void unRegisterRilError(Handler h);
    void registerForPreciseCallStateChanged(Handler h, int what, Object obj);
    void unregisterForPreciseCallStateChanged(Handler h);
    void registerForDisconnect(Handler h, int what, Object obj);
    void unregisterForDisconnect(Handler h);

    Call getForegroundCall();
    Call getBackgroundCall();
    Call getRingingCall();
    Connection dial(String dialString) throws CallStateException;
    void acceptCall() throws CallStateException;
    void setMute(boolean muted);
    boolean getMute();
    void startDtmf(char c);
    void stopDtmf();

    void setNetworkSelectionModeAutomatic(Message response);
    void selectNetworkManually(OperatorInfo network, Message response);
    void invokeOemRilRequestRaw(byte[] data, Message response);
    void invokeOemRilRequestStrings(String[] strings, Message response);

    boolean setFacilityLock(String facility, boolean lockState, String password, int serviceClass,
            Message response);
    boolean queryFacilityLock(String facility, String password, int serviceClass, Message response);
    boolean changeBarringPassword(String facility, String oldPwd, String newPwd, Message response);
    void setCallWaiting(boolean enable, Message response);
    void getCallWaiting(Message response);
    void setOutgoingCallerIdDisplay(int commandInterfaceCLIRMode, Message response);
    void getOutgoingCallerIdDisplay(Message response);
    void getIncomingCallerIdDisplay(Message response);
    void setCallForwardingOption(int reason, int action, String number, int timerSeconds,
            Message response);
    void getCallForwardingOption(int reason, Message response);

    IccCard getIccCard();
    boolean getReadPlmnModeFlag();
    CommandsInterface getCommandsInterface();
}
