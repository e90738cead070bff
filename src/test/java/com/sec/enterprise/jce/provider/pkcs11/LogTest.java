/*
 * Checks that Log.d and Log.e reach each added logger with the level names DEBUG and ERROR, by
 * capturing what the default loggers print to System.out.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import static org.junit.Assert.assertTrue;

import com.sec.generic.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

    @Test
    public void debugAndErrorReachEveryLoggerWithTheirLevel() {
        Log.addLogger(new SecPkcs11DefaultLogger("first"));
        Log.addLogger(new SecPkcs11DefaultLogger("second"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Log.d("LogTest", "a debug line");
            Log.e("LogTest", "an error line");
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // At least two, not exactly: loggers are static and never removed, so loggers added
        // earlier in the same JVM print the line as well.
        assertTrue(text, count(text, "[DEBUG][LogTest]: a debug line") >= 2);
        assertTrue(text, count(text, "[ERROR][LogTest]: an error line") >= 2);
    }

    private static int count(String text, String line) {
        int n = 0;
        for (int i = text.indexOf(line); i >= 0; i = text.indexOf(line, i + 1)) {
            n++;
        }
        return n;
    }
}
