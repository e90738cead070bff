package com.sec.enterprise.knox.smartcard.pcsc;

interface IPcscStatusCallback {
    void onPcscServiceConnected();
    void onPcscServiceDisConnected(int reason);
}
