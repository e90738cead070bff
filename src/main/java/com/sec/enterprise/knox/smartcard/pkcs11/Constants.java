/*
 * Holds the platform line separator and a two-space indent for text output.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

public class Constants {
   public static final String NEWLINE = System.getProperty("line.separator");
   public static final String INDENT = "  ";
}
