/*
 * Stand-in for the sign-in library's error body.
 */
package eu.bratavex.uoaauthorizationlibrary.authorization.exceptions;

import lombok.Getter;

import java.util.Date;

import org.springframework.http.HttpStatus;

@Getter
public class ExceptionResponse {

    private final Date timestamp = new Date();
    private final int status;
    private final String error;
    private final String message;

    public ExceptionResponse(Exception exception, HttpStatus status) {
        this.status = status.value();
        this.error = status.getReasonPhrase();
        this.message = exception.getMessage();
    }
}
