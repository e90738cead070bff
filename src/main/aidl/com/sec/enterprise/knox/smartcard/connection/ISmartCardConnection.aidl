package com.sec.enterprise.knox.smartcard.connection;

import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;

interface ISmartCardConnection {
    void registerCallback(ISmartCardConnectionCallback callback);
    void unregisterCallback(ISmartCardConnectionCallback callback);
    int open(in SmartCardConnectionData connectionData);
    int close();
    int getState();
    boolean isDeviceConnectedWithCard();
    Map getSmartCardDependency();
}
