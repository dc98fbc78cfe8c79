package fr.raldario.core.dao.rest.exception;

import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * A 4xx answer of the server, with its status, status text and body.
 */
public class HttpClientErrorResponseException extends HttpStatusCodeResponseException {

    private static final long serialVersionUID = -1931574625208493553L;

    public HttpClientErrorResponseException(HttpStatus statusCode, String statusText, HttpHeaders responseHeaders, byte[] responseBody, Charset responseCharset) {
        super(statusCode, statusText, responseHeaders, responseBody, responseCharset);
    }
}
