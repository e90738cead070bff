/*
 * Scope values 0 to 2 for the long dwScope argument of Pcsc.SCardEstablishContext.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

public class PcscScope 
{
	public static final int SCARD_SCOPE_USER 		= 0;
    public static final int SCARD_SCOPE_TERMINAL	= 1;
    public static final int SCARD_SCOPE_SYSTEM		= 2;
}
