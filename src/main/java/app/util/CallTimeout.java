package app.util;

/**
 * The timeout of a {@link HttpCall}.
 */
public interface CallTimeout {
}
