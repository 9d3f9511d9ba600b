package app.util;

/**
 * The response a {@link HttpCall} receives.
 */
public interface HttpResponse {
}
