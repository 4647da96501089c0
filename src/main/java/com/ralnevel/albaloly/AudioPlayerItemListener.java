/*
 * Fetch listener bound to one audio item that forwards each status change to the activity with
 * that item and keeps some error messages.
 */
package com.ralnevel.albaloly;

final class AudioPlayerItemListener implements AudioFetcher.Listener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioPlayerItemListener(AudioplayerActivity activity,
                            AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onStatus(CacheItem.ItemStatus status) {
        activity.onFetchStatus(item, status);
    }

    /**
     * Errors with other codes are ignored, so errorMessage keeps whatever it held before.
     */
    @Override
    public final void onError(String message, int errorCode) {
        // only these error codes keep their message
        if (errorCode == -3 || errorCode == -1) {
            activity.errorMessage = message;
        }
    }
}
