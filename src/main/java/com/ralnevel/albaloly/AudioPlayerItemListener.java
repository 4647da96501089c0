package com.ralnevel.albaloly;

final class AudioPlayerItemListener implements AudioFetcher.Listener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioPlayerItemListener(AudioplayerActivity audioManager,
                            AudioItem audioItem) {
        outer = audioManager;
        item = audioItem;
    }

    @Override
    public final void onStatus(CacheItem.ItemStatus status) {
        outer.onFetchStatus(item, status);
    }

    /**
     * Other codes are dropped without notice, and a code of -3 or -1 replaces any earlier message.
     */
    @Override
    public final void onError(String message, int errorCode) {
        // only these error codes keep their message
        if (errorCode == -3 || errorCode == -1) {
            outer.errorMessage = message;
        }
    }
}
