package app.util;

import java.nio.charset.Charset;

/**
 * Helper methods for Basic Access Authentication
 */
public final class BasicAuth
{

	private BasicAuth()
	{
		// Helper class
	}

	/**
	 * Encode a username and password into a Basic HTTP Authorization header value using the default charset.
	 * <p>
	 * For the charset used see: {@link CharsetConstants#DEFAULT_CHARSET}
	 *
	 * @param username
	 * 		The username
	 * @param password
	 * 		The password
	 * @return a Basic Authorization header value
	 */
	public static String buildBasicAuth(String username, String password)
	{
		return buildBasicAuth(username, password, CharsetConstants.DEFAULT_CHARSET);
	}

	/**
	 * Encode a username and password into a Basic HTTP Authorization header value
	 *
	 * @param username
	 * 		The username
	 * @param password
	 * 		The password
	 * @param charSet
	 * 		The Charset used to evaluate the basic auth value
	 * @return a Basic Authorization header value
	 */
	public static String buildBasicAuth(String username, String password, final Charset charSet)
	{
		// Username and password are joined with a colon before encoding, so a colon inside the
		// username makes the pair ambiguous for the receiver. The charset decides how non-ASCII
		// characters become bytes.
		return "Basic " + EncodedBytes.encode(username + ":" + password, charSet).toBase64();
	}

}
