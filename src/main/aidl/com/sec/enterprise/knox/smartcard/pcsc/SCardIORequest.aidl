package com.sec.enterprise.knox.smartcard.pcsc; parcelable SCardIORequest;
