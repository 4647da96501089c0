/*
 * Track info callback bound to one audio item: it dismisses dialog 3, ends the lookup, copies
 * artist, title and album with the item's name and path into the activity, applies them and shows
 * dialog 2.
 */
package com.ralnevel.albaloly;

final class AudioInfoLoadedListener implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioInfoLoadedListener(AudioplayerActivity activity,
                            AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.finishInfoLookup();

        activity.infoName = item.name;

        // A null result is handled like missing tags, so the fields become empty strings rather
        // than null.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoTitle = trackInfo.title;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoArtist = "";
            activity.infoTitle = "";
            activity.infoAlbum = "";
        }

        activity.infoComment = "";

        activity.infoPath = item.path;
        activity.applyInfoFields();
        activity.infoLoaded = true;

        // Unlike the fallback task, the state refresh happens after the fields are applied.
        activity.refreshState();

        activity.showDialog(2);
    }
}
