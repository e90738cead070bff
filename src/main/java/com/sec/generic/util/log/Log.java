/*
 * Static logging front end: d and e attach level 3 or 6 to a tagged message for the registered
 * loggers, and stringValueOf names those levels for printing.
 */
package com.sec.generic.util.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each line, with its level, to every logger added; with none added, lines go nowhere.
 */
public final class Log {

	public static final int DEBUG = 3;
	public static final int ERROR = 6;

	/**
	 * Copy-on-write, so addLogger may run while another thread logs; each log call walks the list
	 * as it stood when its loop began.
	 */
	private static final List<Logger> loggers = new CopyOnWriteArrayList<Logger>();

	private Log() {
	}

	public static void addLogger(Logger logger) {
		loggers.add(logger);
	}

	public static void d(String tag, String message) {
		log(DEBUG, tag, message);
	}

	public static void e(String tag, String message) {
		log(ERROR, tag, message);
	}

	public static String stringValueOf(int logLevel) {
		switch (logLevel) {
		case DEBUG:
			return "DEBUG";
		case ERROR:
			return "ERROR";
		default:
			return String.valueOf(logLevel);
		}
	}

	private static void log(int logLevel, String tag, String message) {
		for (Logger logger : loggers) {
			logger.log(logLevel, tag, message);
		}
	}
}
