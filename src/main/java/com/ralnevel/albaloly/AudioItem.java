package com.ralnevel.albaloly;

/**
 * One track of a playlist. The path is the address the track is fetched from.
 */
public class AudioItem {
    /**
     * The path also keys the track's item in the audio cache.
     */
    final String name;
    final String path;
    final String description;
    final String type;

    AudioItem(String name, String path, String description, String type) {
        this.name = name;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
