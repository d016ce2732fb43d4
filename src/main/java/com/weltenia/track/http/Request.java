package com.weltenia.track.http;

import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request for UrlConnectionHttpHandler.
 */
public class Request {

    /**
     * The address to send to.
     */
    public final URL url;

    /**
     * The HTTP method, e.g. "POST".
     */
    public final String method;

    /**
     * Writes the body; null sends no body.
     */
    public final OutputSource body;

    /**
     * The proxy to connect through; null connects directly.
     */
    public final Proxy proxy;

    public Request(URL url, String method, Map<String, String> headers, OutputSource body, Proxy proxy) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.proxy = proxy;
    }
}
