package com.ralnevel.albaloly;

final class AudioInfoLoadedListener implements TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioInfoLoadedListener(AudioplayerActivity audioManager,
                            AudioItem audioItem) {
        outer = audioManager;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before dialog 2 shows the result, so the two never show together.
        outer.removeDialog(3);

        outer.finishInfoLookup();

        outer.infoName = item.name;

        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoTitle = trackInfo.title;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }

        outer.infoComment = "";

        outer.infoPath = item.path;
        outer.applyInfoFields();
        outer.infoLoaded = true;

        outer.refreshState();

        outer.showDialog(2);
    }
}
