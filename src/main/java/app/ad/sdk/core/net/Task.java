package app.ad.sdk.core.net;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * One request of the fusion layer.
 */
public interface Task {

    String getName();

    TaskMode getTaskMode();

    /**
     * Opens the connection and sends the request; the response is read from what it returns.
     */
    HttpURLConnection send() throws IOException;
}
