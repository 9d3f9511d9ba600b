/*
 * Unchecked exception that carries only a message describing a configuration error.
 */
package app.util;

public class ConfigException extends RuntimeException {
	public ConfigException(String msg) {
		super(msg);
	}
}
