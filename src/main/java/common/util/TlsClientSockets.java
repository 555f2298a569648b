/*
 * Opens a TLS client socket to a host and port, checks the server certificate against the host
 * name, and limits the protocols to TLS 1.3 and 1.2 where the JVM supports them. The handshake
 * runs before the socket is returned. If the handshake fails, the error is logged, the socket is
 * closed and the exception is thrown again.
 */
package common.util;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Outbound TLS client sockets checked against the JVM's trust store and the host name, offering
 * TLS 1.3 and 1.2 where supported. */
public final class TlsClientSockets {

    private TlsClientSockets() {
    }

    /**
     * @throws IOException when the connection or the handshake fails.
     */
    public static Socket open(String host, int port) throws IOException {
        final SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // createSocket() connects here, outside the try, so a failed connect throws without the
        // log line or the close.
        final SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(host, port);
        try {
            final SSLParameters sslParams = sslSocket.getSSLParameters();
            // Verify the certificate matches the host name.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            final List<String> tlsParams = new ArrayList<>();
            final List<String> supportedTlsParams = Arrays.asList(sslSocket.getSupportedProtocols());
            // Only the versions this JVM supports are offered, in this order.
            for (String s : new String[] { "TLSv1.3", "TLSv1.2" }) {
                if (supportedTlsParams.contains(s)) {
                    tlsParams.add(s);
                }
            }
            sslParams.setProtocols(tlsParams.toArray(new String[0]));
            sslSocket.setSSLParameters(sslParams);
            // Starting the handshake here makes certificate and protocol failures surface inside
            // this try rather than on the caller's first read or write.
            sslSocket.startHandshake();
            return sslSocket;
        } catch (IOException e) {
            MWLogger.errLog("TLS connection to " + host + ":" + port
                    + " failed. Check that the server has USETLS on and that you're connecting by the name on its certificate, not its IP address.");
            try {
                // A failure while closing is dropped so that the handshake's exception is the one
                // the caller sees.
                sslSocket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

}
