/*
 * Holds the settings enum in a class that cannot be instantiated.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    /** A section's type, as the settings data names it. */
    public enum ModuleType {
        MUSIC,
        LIVE
    }

    private SettingsConstants() {
    }
}
