/*
 * Unchecked exception for login and HTTP errors that keeps an optional HTTP status and a body
 * string beside the message; Asynchronous routes it to onLoginFailExecute. The constructor used
 * decides what fills body: the given string, the cause's message, or an HTTP error's status text.
 */
package fr.raldario.core.dao.rest.utils;

import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Exception utilisée pour les erreurs de login et erreur http
 *
 */
public class LoginException extends RuntimeException {

    private static final long serialVersionUID = -6943256858676141708L;

    /**
     * Stays null unless set by the three-argument constructor, an HTTP error cause or
     * setStatusCode.
     */
    private HttpStatus statusCode;
    private String body;

    public LoginException(String message) {
        super(message);
    }

    public LoginException(HttpStatus statusCode, String body, String message) {
        super(message);
        this.statusCode = statusCode;
        this.body = body;
    }

    public LoginException(Throwable cause) {
        super(cause);
        // cause must not be null, since its message is read here.
        this.body = cause.getMessage();
    }

    /**
     * Java picks this overload by the argument's static type; a plain Throwable variable goes to
     * the generic constructor instead.
     */
    public LoginException(HttpClientErrorException cause) {
        super(cause);
        // body receives the status text, not the response body.
        this.body = cause.getStatusText();
        this.statusCode = cause.getStatusCode();
    }

    public LoginException(HttpClientErrorResponseException cause) {
        super(cause);
        this.body = cause.getStatusText();
        this.statusCode = cause.getStatusCode();
    }

    /**
     * Here the given string serves as both the message and body.
     */
    public LoginException(String body, Throwable cause) {
        super(body, cause);
        this.body = body;
    }

    public HttpStatus getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HttpStatus statusCode) {
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
