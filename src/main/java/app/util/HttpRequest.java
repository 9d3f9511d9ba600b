package app.util;

/**
 * The request a {@link HttpCall} sends.
 */
public interface HttpRequest {
}
