/*
 * Reads a file's artist, title and album tags by path through MediaMetadataRetriever, releasing
 * the retriever even when reading throws. A missing tag becomes an empty string, so none of the
 * three fields is null.
 */
package com.ralnevel.albaloly;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A file whose tags can't be read throws a RuntimeException.
 */
final class TrackInfo {
    final String artist;
    final String title;
    final String album;

    TrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        } finally {
            try {
                // Catching the IOException that release declares lets an exception from
                // setDataSource still leave the constructor.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
