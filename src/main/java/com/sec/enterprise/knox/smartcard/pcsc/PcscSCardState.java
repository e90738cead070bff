/*
 * Card state constants, each a distinct single bit from 0x0001 to 0x0040, so a value holding
 * several of them can be tested bit by bit.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

public class PcscSCardState  
{
	public static final int SCARD_UNKNOWN 		 	= 0x0001;
	public static final int SCARD_ABSENT  		 	= 0x0002;
	public static final int SCARD_PRESENT 		 	= 0x0004;
	public static final int SCARD_SWALLOWED		  	= 0x0008;
	public static final int SCARD_POWERED 		 	= 0x0010;
	public static final int SCARD_NEGOTIABLEMODE 	= 0x0020;
	public static final int SCARD_SPECIFICMODE		= 0x0040;
}
