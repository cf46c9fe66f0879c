// Stand-in for the AT command processor's callback interface: what the services report to it.
package com.motorola.android.telephony;

import android.os.RemoteException;

import java.util.List;

public interface IAtCmdServiceCallback {
    void onComplete(int command, int subCommand, int result) throws RemoteException;
    void onNetworkStateChange() throws RemoteException;
    void onRegistrationStateComplete(String[] state) throws RemoteException;
    void onGPRSRegistrationStateComplete(String[] state) throws RemoteException;
    void onRequestOemStringComplete(int seq, int result, String[] response) throws RemoteException;
    void onUnsolicitedOemRaw(byte[] data) throws RemoteException;
    void onQueryAccessTechComplete(int networkType, int accessTech, int result) throws RemoteException;
    void onMRUCComplete(String[] rows) throws RemoteException;
    void onMRUEQComplete(int command, int subCommand, String[] rows) throws RemoteException;
    void onAPNEQComplete(int command, int subCommand, String[] rows) throws RemoteException;
    void onCallFailure(int cause) throws RemoteException;
    void onCallStateChanged(List<ConnectionInfo> connections) throws RemoteException;
    void onCallDisconnect(ConnectionInfo connection) throws RemoteException;
    void onCallForwardResult(List<CallForwardInfo> infos) throws RemoteException;
    void onSIMIOComplete(int sw1, int sw2, byte[] payload) throws RemoteException;
    void onRetrieveSimAppIdsComplete(List<String> appIds) throws RemoteException;
    void onOpenSimSessionComplete(String sessionId) throws RemoteException;
    void onCloseSimSessionComplete(int result) throws RemoteException;
    void onGsmAuthenticationComplete(GsmAuthResult result) throws RemoteException;
    void onAkaAuthenticationComplete(AkaAuthResult result) throws RemoteException;
    void onACCSIMComplete(byte[] response) throws RemoteException;
}
