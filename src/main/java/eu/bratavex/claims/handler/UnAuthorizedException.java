/*
 * Runtime exception carrying a message, with a 401 Unauthorized status attached through the
 * annotation.
 */
package eu.bratavex.claims.handler;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNAUTHORIZED)
public class UnAuthorizedException extends RuntimeException {
    public UnAuthorizedException(String message) {
        super(message);
    }
}
