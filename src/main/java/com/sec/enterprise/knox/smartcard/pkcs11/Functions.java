package com.sec.enterprise.knox.smartcard.pkcs11;

public class Functions {
   /**
    * Two upper-case hex digits a byte, e.g. {0x0A, (byte)0xFF} gives "0AFF"; null gives null.
    */
   public static String toHexString(byte[] value) {
      if (value == null) {
         return null;
      }
      StringBuffer sb = new StringBuffer(2 * value.length);
      for (byte b : value) {
         // b & 0xFF gives 0 to 255, so each byte prints as exactly two digits, e.g. -1 gives FF.
         sb.append(String.format("%02X", b & 0xFF));
      }
      return sb.toString();
   }
}
