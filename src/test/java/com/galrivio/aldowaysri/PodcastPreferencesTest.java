/*
 * Opens the preferences screen, finds the play-mode list in its fragment, and checks that the
 * list's summary and getDefaultPlayMode agree, first on Stream and then on DOWNLOAD. A second
 * activity, built after the first is destroyed, still shows the new summary, so the choice
 * outlives the activity. Pressing home then finishes that screen.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void theDefaultPlayModeIsShownChangedAndKept() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The key must match the one the preference is declared with, or findPreference gives
        // null.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // Setting the value directly, as a choice in the dialog would, updates both the summary
        // and what getDefaultPlayMode reads.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        controller.pause().stop().destroy();
        // A new activity can only show the choice if it was stored.
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference kept = (ListPreference) ((PodcastPreferencesFragment) again.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Download and play", kept.getSummary().toString());

        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }
}
