/*
 * Holds the constants and method signatures of a policy API: two broadcast action strings, one
 * extra key, and int codes for results, levels and agents. Every constructor and method body
 * throws RuntimeException, so at run time only the constants are usable. Each constant is a static
 * final primitive or String set from a literal, so Java copies its value into calling code without
 * initializing this class.
 */
package com.sec.enterprise.knox.seandroid;

import android.content.Context;

public class SEAndroidPolicy {

    /**
     * ALL and SPOTA_AGENT both equal 2, and DENIAL_ONLY and MDM_AGENT both equal 1, so an int
     * alone does not tell which group a value came from.
     */
    public static final int ALL = 2;
    public static final String ACTION_SEANDROID_POLICY_CHANGED = "mdm.intent.action.seandroid.policy.state.changed";
    public static final String ACTION_SEANDROID_POLICY_ENFORCED = "mdm.intent.action.seandroid.policy.enforced";
    public static final String EXTRA_NEW_STATE = "mdm.intent.extra.seandroid.state";
    /**
     * NONE and POLICY_SET_OK are both 0, while the two failure results are negative, -1 and -2.
     */
    public static final int NONE = 0;
    public static final int POLICY_SET_FAILED = -1;
    public static final int POLICY_SET_OK = 0;
    public static final int SPOTA_AGENT = 2;
    public static final int DENIAL_ONLY = 1;
    public static final int MDM_AGENT = 1;
    public static final int POLICY_SET_REFUSED = -2;

    /**
     * Package-private, so code outside this package can get an instance only through getInstance,
     * which also throws.
     */
    SEAndroidPolicy() {
        throw new RuntimeException("Stub!");
    }

    public static SEAndroidPolicy getInstance(Context context) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Throws before the argument is read, so a null array, an empty array and any other array all
     * end the same way; the same holds for every method below.
     */
    public int setSELinuxPolicy(byte[] sePolicy) {
        throw new RuntimeException("Stub!");
    }

    public int setFileContexts(byte[] fileContexts) {
        throw new RuntimeException("Stub!");
    }

    public int setPropertyContexts(byte[] propertyContexts) {
        throw new RuntimeException("Stub!");
    }

    public int setSEAppContexts(byte[] seAppContexts) {
        throw new RuntimeException("Stub!");
    }

    public int revokeSELinuxPolicy() {
        throw new RuntimeException("Stub!");
    }

    public int getSEAndroidAgent() {
        throw new RuntimeException("Stub!");
    }

    public int amsSetEnforce(boolean value) {
        throw new RuntimeException("Stub!");
    }

    public boolean amsGetEnforce() {
        throw new RuntimeException("Stub!");
    }

    public int amsSetLogLevel(int FLAG) {
        throw new RuntimeException("Stub!");
    }

    public boolean setSELinuxEnforcing() {
        throw new RuntimeException("Stub!");
    }

    public boolean getSELinuxMode() {
        throw new RuntimeException("Stub!");
    }

    public String getSEInfoFromPackageName(String packageName) {
        throw new RuntimeException("Stub!");
    }

    public String getSEInfoFromCertificate(String certificate) {
        throw new RuntimeException("Stub!");
    }

    public String getDomainFromPackageName(String packageName) {
        throw new RuntimeException("Stub!");
    }

    public String getDomain(String seInfo, String packageName) {
        throw new RuntimeException("Stub!");
    }

    public String getDataTypeFromPackageName(String packageName) {
        throw new RuntimeException("Stub!");
    }

    public String getDataType(String seInfo, String packageName) {
        throw new RuntimeException("Stub!");
    }

    public int setMacPermission(byte[] macPerm) {
        throw new RuntimeException("Stub!");
    }
}
