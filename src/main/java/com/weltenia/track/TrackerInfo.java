package com.weltenia.track;

import java.util.Map;

/**
 * One tracking record handed to a TrackSender: the data to send and its type ("end", "multi" or
 * the stored category).
 */
public class TrackerInfo {

    private final Map<String, Object> trackData;

    public TrackerInfo(Map<String, Object> trackData, String type) {
        this.trackData = trackData;
    }

    /**
     * @return the map that is sent as the request body
     */
    public Map<String, Object> getTrackData() {
        return trackData;
    }
}
