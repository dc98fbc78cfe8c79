/*
 * Gives every HTTPS connection this factory prepares a wrapping socket factory that adds the newer
 * TLS versions to each new socket's enabled protocols. prepareConnection fetches the wrapper from
 * getSocketFactory, which builds it once per request factory and caches it in mSocketFactory. Each
 * createSocket overload then passes the platform socket through enableTLS. Plain HTTP connections
 * keep the default setup.
 */
package fr.raldario.core.dao.rest.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory on HttpURLConnection whose HTTPS connections enable TLS 1.2 (and 1.3 where the
 * platform has it), which older Android versions support without enabling it by default.
 */
public class TLSSimpleClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private SSLSocketFactory mSocketFactory;

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // Only HTTPS connections accept a socket factory; plain HTTP connections go straight to
        // the default preparation.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
        }
        super.prepareConnection(connection, httpMethod);
    }

    /**
     * Synchronized so that concurrent first requests build the wrapper only once; later calls
     * return the cached one.
     */
    private synchronized SSLSocketFactory getSocketFactory() throws IOException {
        if (mSocketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source make the context use the
                // platform defaults, so the default trust store still decides which servers are
                // accepted.
                context.init(null, null, null);
                mSocketFactory = new TLSSocketFactory(context.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // Wrapped as IOException to fit prepareConnection's signature. The request then
                // fails before connecting, and the next request tries again because mSocketFactory
                // stays null.
                throw new IOException(e);
            }
        }
        return mSocketFactory;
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
                // A protocol is added only when the socket supports it, because
                // setEnabledProtocols rejects unknown names with IllegalArgumentException.
                List<String> supported = Arrays.asList(socket.getSupportedProtocols());
                // Copied into an ArrayList because Arrays.asList gives a fixed-size list that
                // cannot grow.
                List<String> enabled = new ArrayList<>(Arrays.asList(socket.getEnabledProtocols()));
                // E.g. supported TLSv1, TLSv1.1, TLSv1.2 and enabled TLSv1 gives TLSv1, TLSv1.2:
                // the earlier protocols stay enabled, and TLSv1.3 is skipped as unsupported.
                for (String protocol : PROTOCOLS) {
                    if (supported.contains(protocol) && !enabled.contains(protocol)) {
                        enabled.add(protocol);
                    }
                }
                socket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
            // Sockets that are not SSLSocket come back untouched.
            return pSocket;
        }
    }
}
