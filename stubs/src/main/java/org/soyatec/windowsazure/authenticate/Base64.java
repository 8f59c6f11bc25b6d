/*
 * Stand-in for the Windows Azure SDK for Java (org.soyatec.windowsazure), which no registry
 * serves: only the members this program calls.
 */
package org.soyatec.windowsazure.authenticate;

/**
 * Base64 as Azure uses it (standard alphabet, padded).
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] pData) {
        return java.util.Base64.getEncoder().encodeToString(pData);
    }
}
