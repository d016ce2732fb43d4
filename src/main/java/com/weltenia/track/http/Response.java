package com.weltenia.track.http;

/**
 * The status code and body text of one HTTP response.
 */
public class Response {

    public final int statusCode;

    /**
     * The body text; "" when there was none.
     */
    public final String body;

    public Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * @return true for a 2xx status
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }
}
