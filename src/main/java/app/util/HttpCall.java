package app.util;

import java.io.IOException;

/**
 * Extends Cloneable, but copying goes through copy(), since Object.clone() is not made public
 * here.
 */
public interface HttpCall extends Cloneable {
    /** Returns the request of this call. */
    HttpRequest request();

    /**
     * Runs the request and returns its response.
     *
     * @throws IOException if the request could not be executed.
     */
    HttpResponse execute() throws IOException;

    /**
     * Schedules the request; the {@link ResponseCallback} receives the outcome.
     */
    void enqueue(ResponseCallback responseCallback);

    /**
     * Cancels the request, if possible.
     */
    void cancel();

    boolean isExecuted();

    boolean isCanceled();

    /** Returns the timeout of this call. */
    CallTimeout timeout();

    HttpCall copy();

    /**
     * Turns a request into a call, leaving execution to the implementation.
     */
    interface Factory {
        HttpCall newCall(HttpRequest request);
    }
}
