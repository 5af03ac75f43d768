/*
 * Stand-in for the sign-in library's exception that carries its own HTTP status.
 */
package eu.bratavex.uoaauthorizationlibrary.authorization.exceptions;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class HttpException extends RuntimeException {

    private final HttpStatus httpStatus;

    public HttpException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }
}
