package app.util;

import java.io.IOException;

/**
 * Represents a network exception when making a POST
 *
 */
public final class PostException extends IOException
{

	public PostException(String url, Exception cause)
	{
		// The message names only the URL; the underlying failure is attached as the cause.
		super(String.format("Network error when posting to %s", url));
		initCause(cause);
	}

}
