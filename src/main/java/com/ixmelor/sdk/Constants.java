package com.ixmelor.sdk;

/**
 * Host rules for IxmelorProxySelector.applyHostRule; 0 means none.
 */
public final class Constants {
    public static final int HOSTRULE_ADD = 1;
    public static final int HOSTRULE_ADD_MOBILE = 2;
    public static final int HOSTRULE_ADD_WIFI = 3;
}
