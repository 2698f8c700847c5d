/*
 * Subclass of the Apache SSLSocketFactory whose sockets come from its own TLS SSLContext instead
 * of the truststore given to the superclass. That context holds a single trust manager whose
 * checks return normally for every chain, so a handshake succeeds with any server certificate.
 * Both createSocket overrides and createLayeredSocket take their sockets from this context.
 */
package com.drarano.mydlink.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.protocol.HttpContext;

// trusts every certificate: NAS devices answer with self-signed ones
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * SSLContext.getInstance can throw NoSuchAlgorithmException during field initialisation, which
     * the constructor's throws Exception covers.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws Exception {
        super(truststore);
        // Both check methods return without throwing, which accepts the chain; getAcceptedIssuers
        // names no issuers.
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Null key managers and a null random source select the defaults.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an already connected plain socket.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected TLS socket for the caller to connect.
        return sslContext.getSocketFactory().createSocket();
    }

    // used instead of the two above when httpclient 4.5 provides SSLSocketFactory
    public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context)
            throws IOException {
        // autoClose is true, so closing the TLS socket also closes the underlying one; context is
        // not read.
        return createSocket(socket, host, port, true);
    }
}
