package com.ralnevel.albaloly;

/**
 * Shows the info dialog with only name and path set, for when no track info is available.
 */
final class AudioInfoFallbackTask implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioInfoFallbackTask(AudioplayerActivity audioManager,
                              AudioItem audioItem) {
        outer = audioManager;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.finishInfoLookup();

        outer.refreshState();

        outer.infoName = item.name;

        // The fields are cleared so text from an earlier item is not shown.
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.applyInfoFields();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
