/*
 * Extends the Apache HttpClient SSL socket factory, but builds both kinds of socket from its own
 * TLS context rather than the one the superclass sets up from the truststore. The context is made
 * when the field is initialised and set up in the constructor, so it is ready before any socket is
 * requested.
 */
package com.valmelia.booking.lib.network.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Opens https sockets from a TLS context that trusts what the factory's trust manager accepts.
 */
public class MagentaSSLSocketFactory extends SSLSocketFactory {

    /**
     * getInstance can throw NoSuchAlgorithmException, which is why the constructor declares it.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public MagentaSSLSocketFactory(KeyStore truststore, MagentaTrustManagerFactory trustManagerFactory)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // No key managers and the default random source are used; the factory's manager is the
        // only trust manager, so it alone judges server certificates.
        sslContext.init(null, new TrustManager[]{trustManagerFactory.getManager()}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes that socket.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
