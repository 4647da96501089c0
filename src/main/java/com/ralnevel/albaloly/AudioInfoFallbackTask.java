/*
 * Runnable that dismisses dialog 3, ends the activity's info lookup, refreshes its state, and
 * fills the info fields from the item's name and path with blank tags before showing dialog 2.
 */
package com.ralnevel.albaloly;

final class AudioInfoFallbackTask implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioInfoFallbackTask(AudioplayerActivity activity,
                              AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.finishInfoLookup();

        activity.refreshState();

        activity.infoName = item.name;

        activity.infoArtist = "";
        activity.infoTitle = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.applyInfoFields();
        // The loaded flag is set only after applyInfoFields has consumed the new values.
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
