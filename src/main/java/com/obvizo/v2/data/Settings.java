/*
 * Loads the bundled JSON on first use, keeps its "sections" object in a static field, and answers
 * per-section lookups from it. Every getter goes through getSection, which is synchronized so
 * concurrent first calls load the file only once. GBApplication must already have run onCreate,
 * because the asset manager comes from its context.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The section settings that the app ships in assets/gbsettings.json, by section id. A section or
 * key that is not there reads as false, or as no type.
 */
public final class Settings {

    private static final String SETTINGS_FILE = "gbsettings.json";

    private static JSONObject sSections;

    private Settings() {
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getSection(sectionId).optString("type", null);
        // valueOf throws IllegalArgumentException for a type string that does not exactly match a
        // ModuleType constant name, such as "live" in lower case.
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
    }

    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open(SETTINGS_FILE);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // With the \A delimiter, next() returns the whole file as one token. A file
                // without a top-level sections object fails here; sSections then stays null, so
                // the next call tries to load again.
                sSections = new JSONObject(scanner.next()).getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        // A missing section or a null id gives an empty object, so optString falls back to null
        // and optBoolean to false.
        return section != null ? section : new JSONObject();
    }
}
