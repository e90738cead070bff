package com.sec.enterprise.knox.smartcard.pkcs11;

/**
 * PKCS#11 v2.20 values of the flags, mechanisms, return values and user types that the provider
 * reads.
 */
public interface PKCS11Constants {
   long CKF_TOKEN_PRESENT = 0x00000001L;
   long CKF_SERIAL_SESSION = 0x00000004L;

   /**
    * CKM_RSA_PKCS shares the value 1 with CKF_TOKEN_PRESENT and CKU_USER; what a value means
    * depends on where it is used.
    */
   long CKM_RSA_PKCS = 0x00000001L;
   long CKM_MD2 = 0x00000200L;
   long CKM_MD5 = 0x00000210L;
   long CKM_SHA_1 = 0x00000220L;
   long CKM_SHA256 = 0x00000250L;
   long CKM_SHA384 = 0x00000260L;
   long CKM_SHA512 = 0x00000270L;

   long CKR_GENERAL_ERROR = 0x00000005L;
   long CKR_PIN_INCORRECT = 0x000000A0L;
   long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;
   long CKR_USER_NOT_LOGGED_IN = 0x00000101L;
   long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191L;

   long CKU_USER = 1L;
}
