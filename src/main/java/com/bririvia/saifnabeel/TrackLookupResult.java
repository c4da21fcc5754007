/*
 * Wraps the outcome of a track lookup; null info means the track has no tags.
 */
package com.bririvia.saifnabeel;

/**
 * What a lookup read off a track: its tags, or null info for a track without tags.
 */
final class TrackLookupResult {
    final TrackInfo info;

    TrackLookupResult(TrackInfo info) {
        this.info = info;
    }
}
