/*
 * Reads the settings shipped in the app's assets under Robolectric and checks typed lookups for
 * sections that exist and the fallbacks for ones that do not.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void sectionsComeFromShippedSettings() {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("radio"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("tv"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("quiet"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("music"));
    }

    @Test
    public void missingSectionReadsAsFalseAndNoType() {
        // "null" is an ordinary id with no section, and a real null id takes the same fallback;
        // neither throws.
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer(null));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("nowhere"));
    }
}
