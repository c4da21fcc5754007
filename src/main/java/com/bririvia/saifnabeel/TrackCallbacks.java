/*
 * Groups the callback interface through which a track lookup reports any error and then its
 * result.
 */
package com.bririvia.saifnabeel;

/**
 * Callbacks of a track info lookup.
 */
final class TrackCallbacks {
    private TrackCallbacks() {
    }

    /**
     * onError may come before onResult; a lookup that failed ends with onResult(null).
     */
    interface LookupCallback {
        void onResult(TrackLookupResult result);

        void onError(String message, int code);
    }
}
