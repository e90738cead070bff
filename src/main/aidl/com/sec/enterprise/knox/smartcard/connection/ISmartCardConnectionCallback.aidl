package com.sec.enterprise.knox.smartcard.connection;

interface ISmartCardConnectionCallback {
    void onSmartCardConnected(String atr);
    void onSmartCardConnectionProgress(int status);
    void onSmartCardConnectionError(int error);
    void onSmartCardDisconnected(String atr, int reason);
}
