/*
 * Wraps an opened connection so callers can read the status, length and body. Body streams pass
 * through SdkUtil along with the content encoding, and close disconnects.
 */
package com.zendalia.ssp.base.core;

import com.zendalia.ssp.base.util.SdkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response of an opened connection; the body is decoded by its Content-Encoding.
 */
public final class HttpResponse {
    private final HttpURLConnection connection;

    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * getResponseCode is the call that sends the request and waits for the reply, so it can throw
     * on a network failure.
     */
    public int getCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * Returns -1 when the server sends no length.
     */
    public long getLength() {
        return connection.getContentLengthLong();
    }

    /** The body, or null when it can't be read. */
    public InputStream getInputStream() {
        try {
            return body();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getString() throws Exception {
        return SdkUtil.readStreamToString(body());
    }

    private BufferedInputStream body() throws IOException {
        return SdkUtil.wrapInputStream(connection.getInputStream(), connection.getContentEncoding());
    }

    public void close() {
        // Disconnects instead of closing a stream, so the body must be read before this is called.
        connection.disconnect();
    }
}
