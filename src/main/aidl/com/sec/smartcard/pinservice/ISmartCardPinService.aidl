package com.sec.smartcard.pinservice;

import com.sec.smartcard.pinservice.ISmartCardGetPinCallback;

interface ISmartCardPinService {
    void getPin(ISmartCardGetPinCallback callback);
}
