/*
 * Checks how PKCS11Exception takes its error code from a service message: a leading hex code such
 * as 0x000000A0 becomes both the numeric code and the code string, while a message without one
 * falls back to CKR_GENERAL_ERROR and keeps its text.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PKCS11ExceptionTest {

    @Test
    public void readsTheCodeFromTheServiceMessage() {
        PKCS11Exception e = new PKCS11Exception("0x000000A0 CKR_PIN_INCORRECT");
        assertEquals(PKCS11Constants.CKR_PIN_INCORRECT, e.getErrorCode());
        assertEquals("0x000000A0", e.getErrorCodeString());
    }

    @Test
    public void aMessageWithoutCodeIsAGeneralError() {
        PKCS11Exception e = new PKCS11Exception("Can't create anymore session.");
        assertEquals(PKCS11Constants.CKR_GENERAL_ERROR, e.getErrorCode());
        assertEquals("Can't create anymore session.", e.getMessage());
    }
}
