/*
 * Owns at most one MediaPlayer at a time. playSound stops and frees any previous player before it
 * builds a looping one on the alarm audio usage, and releasePlayer ends playback for good.
 */
package com.valtarel.nmea;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Plays an alarm tone (a raw resource URI) in a loop on the alarm stream until stopped.
 */
public class AlarmController {
    private static final String TAG = "AlarmController";

    private final Context context;
    private MediaPlayer player;

    public AlarmController(Context context) {
        this.context = context;
    }

    public void playSound(String resource) {
        stopSound();
        // Releasing the old player first stops a repeated call from leaving a looping tone running
        // with no reference left to stop it.
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(context, Uri.parse(resource));
            player.setLooping(true);
            // prepare blocks until the resource is ready, and start needs it to have finished.
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "Can't play " + resource + ": " + e.getMessage());
            // A failed setup leaves player null, so a later stopSound or releasePlayer does
            // nothing.
            releasePlayer();
        }
    }

    public void stopSound() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
