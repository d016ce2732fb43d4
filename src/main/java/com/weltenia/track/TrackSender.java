package com.weltenia.track;

import java.util.Collection;

/**
 * Sends tracking records to the tracking server. WelteniaTracker implements it and passes itself
 * to the stored-record upload helpers.
 */
public interface TrackSender {

    /**
     * Sends each record as its own request.
     *
     * @param trackerInfos the records to send
     */
    void sendTrack(Collection<TrackerInfo> trackerInfos);
}
