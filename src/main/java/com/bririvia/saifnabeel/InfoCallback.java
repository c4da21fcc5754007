/*
 * One callback that delivers the tags a track lookup found.
 */
package com.bririvia.saifnabeel;

/**
 * Receives a track's tags, or null when it has none.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
