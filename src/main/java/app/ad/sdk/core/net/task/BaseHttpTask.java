/*
 * Holds the target URL of one request and opens it. send sets 15 s connect and read timeouts and
 * the method, then lets the subclass set headers. For Post it also writes the subclass's body, and
 * it returns the connection unread.
 */
package app.ad.sdk.core.net.task;

import app.ad.sdk.core.net.RequestMethod;
import app.ad.sdk.core.net.Task;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP request to one URL: subclasses give the method, headers and body.
 */
public abstract class BaseHttpTask implements Task {
    private String url;

    /**
     * The context and flag are the caller's; no request here reads them.
     */
    protected BaseHttpTask(Context context, boolean flag) {
    }

    /**
     * Must be called before send, because a null URL makes the URL constructor throw.
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    protected abstract void configureConnection(HttpURLConnection connection);

    protected abstract void writeBody(OutputStream out) throws IOException;

    protected abstract RequestMethod getRequestMethod();

    @Override
    public final HttpURLConnection send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(getRequestMethod() == RequestMethod.Post ? "POST" : "GET");
        configureConnection(connection);
        // Only Post opens the output stream, and try-with-resources closes it once the body is
        // written.
        if (getRequestMethod() == RequestMethod.Post) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                writeBody(out);
            }
        }
        return connection;
    }
}
