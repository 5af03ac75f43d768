/*
 * Checked exception for a claim that fails validation, built with a message, a cause, both or
 * neither.
 */
package eu.bratavex.claims.utils;

public class ClaimValidationException extends Exception {

	public ClaimValidationException() {
	}

	public ClaimValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClaimValidationException(String message) {

		super(message);
	}

	public ClaimValidationException(Throwable cause) {

		super(cause);
	}
}
