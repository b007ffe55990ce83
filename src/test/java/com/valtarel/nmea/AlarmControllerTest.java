/*
 * Checks AlarmController's tone handling under Robolectric's MediaPlayer shadow. It also checks
 * that the raw resource numbers used for the tones resolve to raw resources named alarm_tone_*.
 * The playing tests register media info for the tone URI, catch the created player through a
 * create listener, and then follow that player's state through play, stop and release.
 */
package com.valtarel.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {

    @Test
    public void theTonesAlarmActivityAddressesByNumberAreTheShippedSounds() {
        // the raw resource numbers AlarmActivity.playAlarmSound builds its URIs from, tone 0 to 10
        int[] ids = {2131755009, 2131755010, 2131755011, 2131755012, 2131755016, 2131755017,
                2131755018, 2131755026, 2131755027, 2131755028, 2131755029};
        Application app = RuntimeEnvironment.getApplication();
        for (int id : ids) {
            // An id that no longer matches a resource makes this lookup throw, so shifted resource
            // numbers fail here.
            assertEquals("raw", app.getResources().getResourceTypeName(id));
            assertTrue(app.getResources().getResourceEntryName(id).startsWith("alarm_tone_"));
        }
    }

    @Test
    public void playsAToneInALoopUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        String tone = "android.resource://" + app.getPackageName() + "/2131755016";
        // Gives the shadow player a 400 ms duration and no preparation delay for this URI, so it
        // can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(400, 0));
        // A one-element array lets the listener lambda store the player it is handed.
        final MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        AlarmController controller = new AlarmController(app);

        controller.playSound(tone);
        MediaPlayer player = created[0];
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        controller.stopSound();
        assertFalse(player.isPlaying());
        controller.releasePlayer();
        // Releasing a player moves it to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aNewToneReleasesThePlayerOfTheLastOne() {
        Application app = RuntimeEnvironment.getApplication();
        String tone = "android.resource://" + app.getPackageName() + "/2131755016";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(400, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        // Keeps only the first player created, so the check below looks at the first tone's
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = created[0] == null ? player : created[0]);
        AlarmController controller = new AlarmController(app);

        controller.playSound(tone);
        controller.playSound(tone);
        // The second playSound must have released the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }
}
