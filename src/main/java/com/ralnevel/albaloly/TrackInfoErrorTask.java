/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ralnevel.albaloly;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoErrorTask(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
