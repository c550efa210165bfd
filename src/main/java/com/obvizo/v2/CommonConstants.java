/*
 * Holds the app's custom deep-link scheme; the private constructor prevents instances.
 */
package com.obvizo.v2;

public final class CommonConstants {

    /** The app's own link scheme, which SplashscreenActivity receives as its data. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "gbapp://open";

    private CommonConstants() {
    }
}
