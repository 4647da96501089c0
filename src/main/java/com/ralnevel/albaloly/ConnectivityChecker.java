package com.ralnevel.albaloly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps what the platform's last connectivity broadcast said. Until one arrives, the network
 * counts as available.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * Static, so it is shared by all receivers. Volatile, so any thread sees the main thread's
     * last write.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as connected.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
