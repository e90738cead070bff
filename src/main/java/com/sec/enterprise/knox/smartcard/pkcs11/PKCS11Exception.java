package com.sec.enterprise.knox.smartcard.pkcs11;

/**
 * A PKCS#11 error. The service reports it in the message of a RemoteException that begins with
 * the CKR value as "0x" and eight hex digits, e.g. "0x000000A0"; a message without one is
 * CKR_GENERAL_ERROR.
 */
public class PKCS11Exception extends Exception {
   private static final long serialVersionUID = 1L;

   private final long errorCode;

   public PKCS11Exception(String message) {
      super(message);
      // Only the first ten characters count: "0x000000A0 PIN incorrect" gives 0xA0, and "0xA0"
      // alone falls back to the general error.
      if (message != null && message.matches("0x[0-9A-Fa-f]{8}.*")) {
         // Eight hex digits always fit in a long as a positive value, e.g. FFFFFFFF gives
         // 4294967295.
         this.errorCode = Long.parseLong(message.substring(2, 10), 16);
      } else {
         this.errorCode = PKCS11Constants.CKR_GENERAL_ERROR;
      }
   }

   public long getErrorCode() {
      return this.errorCode;
   }

   public String getErrorCodeString() {
      // Gives the same form the constructor parses, e.g. 0xA0 gives "0x000000A0".
      return String.format("0x%08X", this.errorCode);
   }
}
