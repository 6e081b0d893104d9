/*
 * SSLSocketFactory that creates sockets from a TLS context using the platform's default key and
 * trust managers. It then narrows every new SSL socket to TLS 1.2 and 1.3. All six createSocket
 * overloads pass through enableTls, so every creation path ends up with the same protocol list.
 * The cipher-suite queries are answered by the delegate unchanged.
 */
package com.norvolix.util.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory () throws KeyManagementException, NoSuchAlgorithmException {
        // Asks for a generic TLS context; the protocol versions actually offered are restricted
        // later, socket by socket.
        SSLContext context = SSLContext.getInstance ("TLS");
        // Default trust managers: certificates are validated by the platform
        context.init (null, null, new SecureRandom ());
        delegate = context.getSocketFactory ();
    }

    @Override public String[] getDefaultCipherSuites () {
        return delegate.getDefaultCipherSuites ();
    }

    @Override public String[] getSupportedCipherSuites () {
        return delegate.getSupportedCipherSuites ();
    }

    @Override public Socket createSocket (Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // result also closes s.
        return enableTls (delegate.createSocket (s, host, port, autoClose));
    }

    @Override public Socket createSocket (String host, int port) throws IOException {
        return enableTls (delegate.createSocket (host, port));
    }

    @Override public Socket createSocket (String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls (delegate.createSocket (host, port, localHost, localPort));
    }

    @Override public Socket createSocket (InetAddress host, int port) throws IOException {
        return enableTls (delegate.createSocket (host, port));
    }

    @Override public Socket createSocket (InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls (delegate.createSocket (address, port, localAddress, localPort));
    }

    @Override public Socket createSocket () throws IOException {
        // The socket is not yet connected here, so the protocol limit is in place before any
        // handshake.
        return enableTls (delegate.createSocket ());
    }

    private Socket enableTls (Socket socket) {
        // Sockets that are not SSLSocket instances are returned untouched.
        if (socket != null && (socket instanceof SSLSocket)) {
            // TLS 1.2, and 1.3 where the platform has it; SSLv3 and TLS 1.0 / 1.1 are broken
            List<String> protocols = new ArrayList<> (Arrays.asList (((SSLSocket) socket).getSupportedProtocols ()));
            // retainAll keeps the platform's order and drops every other version; a platform
            // supporting only TLS 1.2 ends with ["TLSv1.2"]. If it supports neither version, an
            // empty list is set.
            protocols.retainAll (Arrays.asList ("TLSv1.2", "TLSv1.3"));
            ((SSLSocket) socket).setEnabledProtocols (protocols.toArray (new String[0]));
        }
        return socket;
    }
}
