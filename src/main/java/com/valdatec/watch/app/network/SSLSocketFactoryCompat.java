/*
 * Wraps the socket factory of a TLS SSLContext built over one trust manager and passes every call
 * through to it. Each createSocket overload runs the delegate's socket through enableTls before
 * returning it. Cipher suite queries go straight to the delegate.
 */
package com.valdatec.watch.app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS socket factory over the given trust manager that enables every TLS 1.1+ protocol the
 * platform supports on each socket it creates (older Android versions leave them off).
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    /**
     * The null arguments give default key managers and a default random source; a
     * GeneralSecurityException becomes an IllegalStateException, so construction fails instead of
     * leaving no delegate.
     */
    public SSLSocketFactoryCompat(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Non-SSL sockets pass through untouched. For example, supported {SSLv3, TLSv1, TLSv1.1,
     * TLSv1.2} gives enabled {TLSv1.1, TLSv1.2}: "TLSv1" has no dot after the 1, and the new list
     * replaces the enabled set.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            java.util.List<String> enabled = new java.util.ArrayList<>();
            for (String protocol : ssl.getSupportedProtocols()) {
                if (protocol.startsWith("TLSv1.")) {
                    enabled.add(protocol);
                }
            }
            // If nothing matches, the socket keeps the delegate's own enabled protocols.
            if (!enabled.isEmpty()) {
                ssl.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
