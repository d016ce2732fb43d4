package com.weltenia.track.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * Sends one Request over HttpURLConnection and returns its status code and body text.
 */
public class UrlConnectionHttpHandler  {

    /**
     * The default connection timeout in milliseconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30000;

    /**
     * The default socket timeout in milliseconds.
     */
    private static final int DEFAULT_READ_TIMEOUT = 30000;

    /**
     * Request header key for gzip encoding.
     */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Request header value for gzip encoding.
     */
    public static final String ENCODING_GZIP = "gzip";

    public Response execute(
            Request request, String userAgent) throws IOException {

        // The order matters: the connection must be configured and the request sent before the
        // status and body can be read.
        HttpURLConnection connection = openConnection(request);
        sendRequest(connection, request, userAgent);
        return readResponse(connection);
    }

    /**
     * Opens a connection to the given {@link Request#url} specified in the request,
     * using the request's proxy if set, and returns it.
     */
    protected HttpURLConnection openConnection(Request request) throws IOException {

        HttpURLConnection connection;
        if (request.proxy != null) {
            connection = (HttpURLConnection) request.url.openConnection(request.proxy);
        } else {
            connection = (HttpURLConnection) request.url.openConnection();
        }

        // Both timeouts are 30000 ms, that is 30 s, for connecting and for each read.
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    /**
     * Configure an {@link HttpURLConnection} according to {@link Request} and send the request.
     *
     * @param connection the client representation of the remote endpoint.
     * @param request the request to use.
     * @throws IOException if the request fails.
     */
    protected void sendRequest(
            HttpURLConnection connection, Request request, String userAgent) throws IOException {

        try {
            // Use a pre-defined method.
            connection.setRequestMethod(request.method);
            // Redirects are not followed, so a 3xx status comes back as the response code and the
            // body is not sent on to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // Set whether to send data from an application
            connection.setDoOutput(true);

            // Specifies whether an HTTP connection can use a cache if available
            connection.setUseCaches(false);

            if (request.body != null) {

                request.body.writeTo(connection.getOutputStream());
            }
            else {

                // Opens a connection to the specified URL in advance
                connection.connect();
            }

        } finally {
            connection.getOutputStream().close();
        }
    }

    /**
     * Create an {@link Response} from the {@link HttpURLConnection}.
     *
     * @param connection a connection on which a response was already passed.
     * @return a response.
     * @throws IOException if there's a transport error reading the response.
     */
    protected Response readResponse(HttpURLConnection connection) throws IOException {

        // Read the response body, falling back to the error stream.
        InputStream inputStream;
        try {
            // getInputStream throws for error statuses such as 404 or 500. The error stream then
            // supplies the body; if it is null, the body stays "".
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }

        String body = "";
        if( inputStream != null ) {
            try {

                body = convertStreamToString(inputStream);
            } finally {

                // Closing quietly means a close failure cannot discard the body that was already
                // read.
                closeQuietly(inputStream);
            }
        }

        return new Response(connection.getResponseCode(), body);
    }

    /**
     * Close quietly the passed closeable object.
     *
     * @param closeable the closeable object to close.
     */
    private static void closeQuietly(Closeable closeable) {

        if (closeable != null) {
            try {

                closeable.close();
            } catch (final IOException ioe) {
                // ignore
            }
        }
    }

    private static String convertStreamToString(InputStream inputStream) {
        // The pattern \A matches only at the start of input, so the whole stream is read as one
        // token, and an empty stream gives "". Bytes are decoded with the platform default
        // charset.
        java.util.Scanner s = new java.util.Scanner(inputStream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
