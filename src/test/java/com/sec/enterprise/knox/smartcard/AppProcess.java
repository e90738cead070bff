package com.sec.enterprise.knox.smartcard;

import com.sec.enterprise.jce.provider.pkcs11.SecPkcs11Provider;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.Map;

/**
 * Robolectric gives each test a new application but keeps the library's static state; this puts it
 * back as a new app process has it.
 */
public final class AppProcess {

    private AppProcess() {
    }

    public static void restart() throws Exception {
        ((Map<?, ?>) field(SmartCardAdapter.class, "mAdapters").get(null)).clear();
        // These private names must match the library's fields; a rename fails here with
        // NoSuchFieldException.
        for (String name : new String[] {"mSmartCardHelper", "mSmartCardAdapter", "mPinMgr"}) {
            field(SmartCardHelper.class, name).set(null, null);
        }
        // Removing the provider lets registerProvider add it again in the next test.
        Security.removeProvider(SecPkcs11Provider.PROVIDER_NAME);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
