package com.weltenia.track.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body. UrlConnectionHttpHandler hands it the connection's output stream.
 */
public interface OutputSource {

    void writeTo(OutputStream os) throws IOException;
}
