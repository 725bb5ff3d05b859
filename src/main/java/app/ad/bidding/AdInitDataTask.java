/*
 * Describes an HTTP GET to a caller-supplied URL with no extra connection settings and no request
 * body, built with the shared application context. AdInitTask creates it to fetch the ad
 * configuration, and the base task class performs the request.
 */
package app.ad.bidding;

import app.net.config.AppContext;
import app.ad.sdk.core.net.RequestMethod;
import app.ad.sdk.core.net.TaskMode;
import app.ad.sdk.core.net.task.BaseHttpTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;

public class AdInitDataTask extends BaseHttpTask {

    public AdInitDataTask(String url) {
        super(AppContext.getContext(), false);
        setUrl(url);
    }

    @Override
    protected void configureConnection(final HttpURLConnection connection) {

    }

    @Override
    protected void writeBody(OutputStream out) {

    }

    @Override
    protected RequestMethod getRequestMethod() {
        return RequestMethod.Get;
    }

    @Override
    public TaskMode getTaskMode() {
        return TaskMode.addnew;
    }

    @Override
    public String getName() {
        return "InitDataTask";
    }

}
