/*
 * Prints each log call to standard output as one line: the level as text from Log.stringValueOf,
 * then the tag, both in square brackets, then the message.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.generic.util.log.Log;
import com.sec.generic.util.log.Logger;

final class SecPkcs11DefaultLogger extends Logger {

	/** 
	 * Constructor for the class SecPkcs11DefaultLogger
	 */
	protected SecPkcs11DefaultLogger(String classname) {
		super(classname);
	}

	/* (non-Javadoc)
	 * @see com.sec.generic.util.log.Logger#log(int, java.lang.String, java.lang.String)
	 */
	@Override
	public void log(final int logLevel, final String tag, final String message)
	{
		// This override applies no level filter itself, so every call that reaches it prints.
		System.out.println("[" + Log.stringValueOf(logLevel) + "]"
				         + "[" + tag + "]: "
				         + message);
	}
}
