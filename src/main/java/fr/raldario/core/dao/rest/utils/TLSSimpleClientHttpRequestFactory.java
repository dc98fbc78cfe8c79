package fr.raldario.core.dao.rest.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory on HttpURLConnection whose HTTPS connections enable TLS 1.2 (and 1.3 where the
 * platform has it), which older Android versions support without enabling it by default.
 * Line breaks are taken out of the header values before sending: the Basic credentials are
 * encoded with android.util.Base64.DEFAULT, which wraps lines and ends with a line break, and
 * HttpURLConnection refuses such values.
 */
public class TLSSimpleClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private SSLSocketFactory mSocketFactory;

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        return new SingleLineHeadersRequest(super.createRequest(uri, httpMethod));
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
        }
        super.prepareConnection(connection, httpMethod);
    }

    private synchronized SSLSocketFactory getSocketFactory() throws IOException {
        if (mSocketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, null);
                mSocketFactory = new TLSSocketFactory(context.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new IOException(e);
            }
        }
        return mSocketFactory;
    }

    /**
     * Sends the request of the delegate with its header values on one line.
     */
    private static class SingleLineHeadersRequest implements ClientHttpRequest {

        private final ClientHttpRequest mDelegate;

        SingleLineHeadersRequest(ClientHttpRequest pDelegate) {
            mDelegate = pDelegate;
        }

        @Override
        public ClientHttpResponse execute() throws IOException {
            for (Map.Entry<String, List<String>> header : mDelegate.getHeaders().entrySet()) {
                List<String> values = header.getValue();
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i);
                    if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
                        values.set(i, value.replace("\r", "").replace("\n", ""));
                    }
                }
            }
            return mDelegate.execute();
        }

        @Override
        public OutputStream getBody() throws IOException {
            return mDelegate.getBody();
        }

        @Override
        public HttpHeaders getHeaders() {
            return mDelegate.getHeaders();
        }

        @Override
        public String getMethodValue() {
            return mDelegate.getMethodValue();
        }

        @Override
        public URI getURI() {
            return mDelegate.getURI();
        }
    }

    /**
     * Delegates to the platform factory and enables the supported protocols of PROTOCOLS on each
     * socket.
     */
    private static class TLSSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory mDelegate;

        TLSSocketFactory(SSLSocketFactory pDelegate) {
            mDelegate = pDelegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mDelegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTLS(mDelegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTLS(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTLS(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
        }

        private Socket enableTLS(Socket pSocket) {
            if (pSocket instanceof SSLSocket) {
                SSLSocket socket = (SSLSocket) pSocket;
                List<String> supported = Arrays.asList(socket.getSupportedProtocols());
                List<String> enabled = new ArrayList<>(Arrays.asList(socket.getEnabledProtocols()));
                for (String protocol : PROTOCOLS) {
                    if (supported.contains(protocol) && !enabled.contains(protocol)) {
                        enabled.add(protocol);
                    }
                }
                socket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
            return pSocket;
        }
    }
}
