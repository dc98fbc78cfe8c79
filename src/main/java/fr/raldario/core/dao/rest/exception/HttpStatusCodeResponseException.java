/*
 * Wraps a Spring HTTP status error and reads its response body as JSON into an ErrorResponse,
 * whose message then becomes the exception message. getMessage calls getErrorResponse. That method
 * caches a successful parse in mErrorResponse. A failed parse gives null and is tried again on the
 * next call, and getMessage then falls back to Spring's own message.
 */
package fr.raldario.core.dao.rest.exception;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.raldario.core.beans.ErrorResponse;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Exception based on an {@link HttpStatus} status code whose response body may hold an {@link ErrorResponse}.
 */
public class HttpStatusCodeResponseException extends HttpStatusCodeException {
    /**
     * Parsed body, filled the first time parsing succeeds and null until then.
     */
    private ErrorResponse mErrorResponse;

    public HttpStatusCodeResponseException(HttpStatus statusCode) {
        super(statusCode);
    }

    public HttpStatusCodeResponseException(HttpStatus statusCode, String statusText) {
        super(statusCode, statusText);
    }

    public HttpStatusCodeResponseException(HttpStatus statusCode, String statusText, byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseBody, responseCharset);
    }

    public HttpStatusCodeResponseException(HttpStatus statusCode, String statusText, HttpHeaders responseHeaders, byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseHeaders, responseBody, responseCharset);
    }

    public ErrorResponse getErrorResponse() {
        if (mErrorResponse == null) {
            try {
                // A new ObjectMapper parses the raw body bytes on each attempt that runs before
                // the cache is filled.
                mErrorResponse = new ObjectMapper().readValue(getResponseBodyAsByteArray(), ErrorResponse.class);
            } catch (IOException e) {
                // A body Jackson cannot read gives null and leaves the cache empty, so the next
                // call parses again.
                return null;
            }
        }
        return mErrorResponse;
    }

    @Override
    public String getMessage() {
        ErrorResponse errorResponse = getErrorResponse();

        // The parsed message wins whenever the body could be read, even when that message is null.
        if (errorResponse != null) {
            return errorResponse.getMessage();
        } else {
            return super.getMessage();
        }
    }
}
