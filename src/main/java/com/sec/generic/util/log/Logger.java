package com.sec.generic.util.log;

/**
 * A destination for the lines given to {@link Log}; added with Log.addLogger.
 */
public abstract class Logger {

	/**
	 * Log itself never reads this name.
	 */
	protected final String name;

	protected Logger(String name) {
		this.name = name;
	}

	/**
	 * Runs on the thread that logged, with no locking around it.
	 */
	public abstract void log(int logLevel, String tag, String message);
}
