/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package app.crawler;

public class PermissionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
