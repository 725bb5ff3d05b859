package com.zendalia.ssp.base.core;

import com.zendalia.ssp.base.core.ad.task.TaskCallback;
import com.zendalia.ssp.base.core.task.PoolTask;
import com.zendalia.ssp.base.util.BitmapUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request run as a pool task: subclasses give the URL, body and connection settings, and
 * the attached callback gets the outcome.
 */
public abstract class HttpRequest implements PoolTask {
    public enum RequestMethod {GET, POST}

    private final RequestMethod method;
    private TaskCallback callback;
    /**
     * The current URL and its Host header, for requests that walk a list of URLs.
     */
    protected BitmapUtil urlInfo;

    protected HttpRequest(RequestMethod method) {
        this.method = method;
    }

    protected abstract String getUrl() throws Exception;

    protected abstract byte[] getBody();

    protected abstract void configureConnection(HttpURLConnection connection);

    protected final void initialize() {
        urlInfo = new BitmapUtil();
    }

    public final void attach(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the connection to url with this request's method, settings and body; the response is
     * read from what it returns.
     */
    public final HttpURLConnection send(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        configureConnection(connection);
        if (method == RequestMethod.POST) {
            byte[] body = getBody();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                if (body != null) {
                    out.write(body);
                }
            }
        }
        return connection;
    }

    /**
     * No status (the request failed) calls finish; a status of 400 or more calls onError; any other
     * goes to handle, and an exception out of handle calls onError.
     */
    @Override
    public void run() {
        HttpResponse response;
        int code;
        try {
            response = new HttpResponse(send(getUrl()));
            code = response.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            callback.finish();
            return;
        }
        try {
            if (code >= 400) {
                callback.onError(response.getConnection().getResponseMessage(), code);
            } else {
                callback.handle(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(String.valueOf(e.getMessage()), code);
        } finally {
            response.close();
        }
    }
}
