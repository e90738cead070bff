package com.sec.enterprise.knox.smartcard.connection; parcelable SmartCardConnectionData;
