/*
 * Share mode values 1 to 3 for the long dwShareMode argument of Pcsc.SCardConnect.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

public class PcscShareMode 
{
	public static final int SCARD_SHARE_EXCLUSIVE  = 1;
    public static final int SCARD_SHARE_SHARED     = 2;
    public static final int SCARD_SHARE_DIRECT     = 3;
    
}
