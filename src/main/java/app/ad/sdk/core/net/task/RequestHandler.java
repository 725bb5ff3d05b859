package app.ad.sdk.core.net.task;

import app.ad.sdk.core.net.Task;

import com.zendalia.ssp.base.core.HttpResponse;
import com.zendalia.ssp.base.core.task.ThreadPools;

/**
 * Sends the task it creates off the calling thread: any HTTP status and its body text reach
 * onResult, a request that gets no answer reaches onError with code 0.
 */
public abstract class RequestHandler {

    protected abstract Task createTask();

    public abstract void onResult(int httpStatus, Object body);

    public abstract void onError(int code, String msg);

    public final void execute() {
        ThreadPools.getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                try {
                    response = new HttpResponse(createTask().send());
                    int status = response.getCode();
                    String body = null;
                    try {
                        body = response.getString();
                    } catch (Exception e) {
                        // an error status has no body to read
                    }
                    onResult(status, body);
                } catch (Exception e) {
                    onError(0, String.valueOf(e));
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }
        });
    }
}
