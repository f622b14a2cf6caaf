/*
 * Apache DefaultHttpClient subclass whose connection manager sends https traffic through a TLSv1.2
 * socket factory. That factory takes its trust managers from this package's TrustManagerFactory
 * and checks the host name of every TLS socket it returns. The factory is kept in a static field,
 * so the first client that builds its connection manager creates it and later clients reuse it.
 * ThreadSafeClientConnManager asks SocketFactory for a socket and then calls connectSocket. It
 * calls the layered createSocket when wrapping an already connected socket.
 */
package net.belnetec.androidsdk.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client with SSL stuff inside.
 */
public class HttpClient extends DefaultHttpClient {
    /**
     * Shared by every HttpClient instance; null until the first createClientConnectionManager
     * call.
     */
    private static SocketFactory _socketFactory;

    public HttpClient(HttpParams params) {
        super(params);
    }

    /**
     * We need to explicitly define SSL sockets scheme.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        try {
            // Lazy creation, so the SSLContext setup runs once and later clients reuse the same
            // factory.
            if (_socketFactory == null)
                _socketFactory = new SocketFactory();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", _socketFactory, 443));
        } catch (Exception e) {
            // The override cannot declare the SocketFactory constructor's checked exceptions, so
            // they surface unchecked, for example NoSuchAlgorithmException when TLSv1.2 is
            // unavailable.
            throw new RuntimeException(e);
        }
        // The thread-safe manager pools connections, so one client can serve requests from several
        // threads.
        return new ThreadSafeClientConnManager(getParams(), registry);
    }

    public class SocketFactory implements LayeredSocketFactory {
        private SSLContext context;

        public SocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, IOException {
            // Pins the protocol to TLSv1.2; getInstance throws NoSuchAlgorithmException if the
            // platform lacks it.
            context = SSLContext.getInstance("TLSv1.2");
            // Use our TrustManagers
            context.init(null, TrustManagerFactory.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an existing connected socket, such as a proxy tunnel, and checks the
            // certificate against the target host.
            return verifyHostname(context.getSocketFactory().createSocket(socket, host, port, autoClose), host);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected SSL socket; connectSocket connects it later.
            return context.getSocketFactory().createSocket();
        }

        @Override
        public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress,
                                    int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
            // Connects the socket the manager made, with the params' connect and read timeouts.
            Socket sock = socket != null ? socket : createSocket();
            // Binds only when a local address or port is given. Math.max maps a port of -1 to 0,
            // so an address with localPort -1 binds an ephemeral port.
            if (localAddress != null || localPort > 0)
                sock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
            // Set before connect, so the read timeout governs every read on the socket.
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // A connection timeout of 0 means Socket.connect waits without limit.
            sock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            return verifyHostname(sock, host);
        }

        /**
         * Plain sockets pass through unchanged. SSL sockets are checked with Apache's
         * browser-compatible verifier. On failure the socket is closed before the exception is
         * rethrown, so no open connection leaks to the caller.
         */
        private Socket verifyHostname(Socket socket, String host) throws IOException {
            if (socket instanceof SSLSocket) {
                try {
                    org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) socket);
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
            }
            return socket;
        }

        @Override
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            return true;
        }
    }
}
