/*
 * Turns exceptions thrown from web handlers into HTTP responses, one handler per exception type.
 * Spring picks the handler whose declared type is closest to the thrown exception, so
 * access-denied errors and HttpException are not caught by the broad RuntimeException handler. The
 * first two send an ExceptionResponse body; the last sends a plain text message. Each handler logs
 * before building its response.
 */
package eu.bratavex.claims.handler;

import eu.bratavex.claims.service.ClaimService;
import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.ExceptionResponse;
import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.HttpException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class GlobalExceptionHandler {
	private static final Logger log = LogManager.getLogger(ClaimService.class);
	

	/**
	 * Access denial is reported as 401 Unauthorized, not 403, in both the response body and the
	 * status.
	 */
	@ExceptionHandler(value = { AccessDeniedException.class })
	public ResponseEntity< ? > accessDenied(final AccessDeniedException ex) {
		log.error("AccessDeniedException: " + ex.getMessage());
		return new ResponseEntity<>(new ExceptionResponse(ex, HttpStatus.UNAUTHORIZED), HttpStatus.UNAUTHORIZED);
	}
	
	/**
	 * The status comes from the exception itself, so whoever throws it chooses the code, and the
	 * body and the header always agree.
	 */
	@ExceptionHandler(value = { HttpException.class })
	public ResponseEntity< ? > http(final HttpException ex) {		
		log.error("HttpException: " + ex.getMessage(), ex);
		return new ResponseEntity<>(new ExceptionResponse(ex, ex.getHttpStatus()), ex.getHttpStatus());
	}

	@ExceptionHandler(value = { RuntimeException.class })
	public ResponseEntity<String> handleRuntimeException(RuntimeException ex) {
		// Log the exception with a more specific message indicating it is a runtime exception
		log.error("Caught RuntimeException: {}", ex.getMessage(), ex);
		// The exception message goes to the client as is, after the fixed prefix.
		return new ResponseEntity<>("An error occurred: " + ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
	}


}
