package com.sec.enterprise.knox.smartcard.pkcs11; parcelable CK_TOKEN_INFO;
