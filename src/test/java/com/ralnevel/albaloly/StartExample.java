/*
 * Starts the player screen under Robolectric, waits for the track grid to fill, then prints the
 * playlist name, each visible track's name and status, and the status line.
 */
package com.ralnevel.albaloly;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the player screen under Robolectric, with Host doing the host's
 * part, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        // The grid fills only after Host has run the started services and idled the main looper.
        host.waitUntil(() -> grid.getChildCount() > 0);
        System.out.println(PlaylistManager.getCurrentPlaylist().name);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View track = grid.getChildAt(i);
            System.out.printf("  %-10s %s%n", ((TextView) track.findViewById(R.id.track_name)).getText(),
                    ((TextView) track.findViewById(R.id.track_status)).getText());
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status_line)).getText());
    }
}
