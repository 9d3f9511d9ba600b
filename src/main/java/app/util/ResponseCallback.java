package app.util;

/**
 * Receives the outcome of a request scheduled with {@link HttpCall#enqueue}.
 */
public interface ResponseCallback {
}
