package com.weltenia.track;

import java.util.UUID;

/**
 * A tracking session. start() gives it a new id; the id stays readable after finish().
 */
public class Session {

    private String id = null;

    /**
     * Starts a new session with a fresh id.
     */
    public void start() {
        id = UUID.randomUUID().toString();
    }

    /**
     * Marks the session as ended. The id is kept.
     */
    public void finish() {
    }

    /**
     * @return the id given by the last start(), or null before the first start()
     */
    public String getId() {
        return id;
    }
}
