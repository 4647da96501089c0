/*
 * Callback that receives the tags read for one track.
 */
package com.ralnevel.albaloly;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
