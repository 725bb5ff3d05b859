package app.ad.sdk.core.net;

/**
 * How a task is queued: addnew always runs it as a new request.
 */
public enum TaskMode {
    addnew
}
