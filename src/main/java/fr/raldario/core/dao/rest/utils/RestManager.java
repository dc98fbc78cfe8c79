/*
 * Builds one process-wide RestTemplate and keeps the environment it came from, so REST code reads
 * the template and the base URL from the same holder. init always replaces the instance, while
 * getInstance builds one only when none exists yet. The template's request factory applies the
 * timeouts and the TLS setup. Its converters map bodies to and from bytes, text, resources,
 * multipart forms and JSON. Its error handler turns 4xx and 5xx answers into exceptions.
 */
package fr.raldario.core.dao.rest.utils;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate and base URL shared by the REST DAOs, built for the environment given at login
 * (init). Like DatabaseHelper, later calls to getInstance ignore their environment once an
 * instance exists.
 */
public class RestManager {

    /**
     * Read timeout of the requests, in milliseconds.
     */
    public static final int READ_TIMEOUT = 10000;

    /**
     * Connect timeout in milliseconds; 10000 gives ten seconds to open the connection before the
     * request fails.
     */
    public static final int CONNECT_TIMEOUT = 10000;

    private static RestManager sInstance;

    private final Environment mEnvironment;

    private final RestTemplate mTemplate;

    /**
     * Unlike getInstance, this replaces any existing instance, so a new environment takes effect
     * from here on.
     */
    public static void init(final Context pContext, final Environment pEnvironment) {
        sInstance = new RestManager(pEnvironment);
    }

    public static RestManager getInstance(final Context pContext, final Environment pEnvironment) {
        if (sInstance == null) {
            init(pContext, pEnvironment);
        }
        return sInstance;
    }

    private RestManager(final Environment pEnvironment) {
        mEnvironment = pEnvironment;

        final TLSSimpleClientHttpRequestFactory requestFactory = new TLSSimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT);
        requestFactory.setReadTimeout(READ_TIMEOUT);

        // Unknown JSON fields are skipped for every type this mapper reads, not only for beans
        // marked ignoreUnknown.
        final ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        final MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter(objectMapper);

        // RestTemplate picks the first converter in this list that can handle the body's type and
        // media type, so byte arrays and Strings are written raw by their own converters rather
        // than as JSON.
        final List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new ByteArrayHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        converters.add(new ResourceHttpMessageConverter());
        // Multipart bodies, whose parts are files.
        converters.add(new FormHttpMessageConverter());
        converters.add(jsonConverter);

        mTemplate = new RestTemplate(converters);
        mTemplate.setRequestFactory(requestFactory);
        mTemplate.setErrorHandler(new ErrorHandler());
    }

    /**
     * The server's URL followed by the API path, e.g. "https://labo.example.fr/cxf/6.0/".
     */
    public String getUrl() {
        // Plain concatenation, with no slash added or removed, so the two parts must already join
        // as they are.
        return mEnvironment.getUrl() + mEnvironment.getApi();
    }

    public RestTemplate getTemplate() {
        return mTemplate;
    }

    /**
     * 4xx answers become HttpClientErrorResponseException and 5xx HttpServerErrorException, both
     * with the status, status text, headers and body of the answer.
     */
    private static class ErrorHandler extends DefaultResponseErrorHandler {

        @Override
        protected void handleError(ClientHttpResponse response, HttpStatus statusCode) throws IOException {
            final String statusText = response.getStatusText();
            // The body is read once here, before the switch, so either exception carries the same
            // bytes.
            final byte[] body = getResponseBody(response);
            switch (statusCode.series()) {
                case CLIENT_ERROR:
                    throw new HttpClientErrorResponseException(statusCode, statusText,
                            response.getHeaders(), body, getCharset(response));
                case SERVER_ERROR:
                    throw new HttpServerErrorException(statusCode, statusText,
                            response.getHeaders(), body, getCharset(response));
                // Any other series falls back to Spring's own handling.
                default:
                    super.handleError(response, statusCode);
            }
        }
    }
}
