/*
 * Immutable value holding one track's id, display name, media URL and lyrics. It is Serializable
 * so that an ArrayList of tracks can travel as a single Intent extra.
 */
package com.seldelio.mystreaming.ostfilmindia.madhubala;

import java.io.Serializable;

/**
 * One track of the list that a caller hands to PlayerService in the "SONGS" extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    /**
     * Stored exactly as given. The tests pass URLs that contain a space, and this constructor does
     * not encode them.
     */
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
