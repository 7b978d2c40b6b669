package com.ixmelor.sdk;

/**
 * The Authorization header of the SDK's requests to its backend.
 */
public final class AuthHeaders {
    public static String getAuthorization() {
        return "Bearer " + ErrorReporter.getInstance().clientKey;
    }
}
