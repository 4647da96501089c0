package com.ralnevel.albaloly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache whose running job stops on a CANCEL action or in onDestroy,
 * and whose outcomes go out as "com.ralnevel.albaloly.<name>.broadcast.<OUTCOME>" local broadcasts
 * with the request's extras copied in.
 */
abstract class CancellableIntentService extends IntentService {
    /**
     * For "FileDownloader" outcomes go out as
     * "com.ralnevel.albaloly.FileDownloader.broadcast.DOWNLOADED" and cancel comes as
     * "com.ralnevel.albaloly.FileDownloader.action.CANCEL".
     */
    private final String prefix;
    /**
     * Written on the worker thread and read on the main thread.
     */
    private volatile CancellationToken runningTask;
    LocalBroadcastManager broadcastManager;

    CancellableIntentService(String name) {
        super(name);
        prefix = "com.ralnevel.albaloly." + name + ".";
    }

    abstract void handle(Intent intent, CancellationToken token);

    final Intent createBroadcast(String outcome, Intent intent) {
        Intent localIntent = new Intent(prefix + "broadcast." + outcome);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so receivers can tell which file an outcome belongs to.
        localIntent.putExtras(intent);
        return localIntent;
    }

    final void broadcast(String outcome, Intent intent) {
        broadcastManager.sendBroadcast(createBroadcast(outcome, intent));
    }

    private boolean isCancel(Intent intent) {
        return (prefix + "action.CANCEL").equals(intent.getAction());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The job stops at its next check.
        if (runningTask != null) runningTask.cancel();
        super.onDestroy();
    }

    /**
     * A CANCEL is caught here, on the main thread, while the job it stops runs on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the running job stops, and queued jobs still run. The CANCEL still goes to super so
        // IntentService counts it. onHandleIntent then ignores it.
        if ((intent != null) && isCancel(intent) && (runningTask != null)) runningTask.cancel();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if ((intent == null) || isCancel(intent)) return;
        // A fresh token per job, so an earlier cancel never carries over.
        CancellationToken token = new SimpleCancellationToken();
        runningTask = token;
        try {
            handle(intent, token);
        } finally {
            runningTask = null;
        }
    }
}
