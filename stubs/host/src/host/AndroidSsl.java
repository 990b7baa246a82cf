/*
 * Stand-in for the Android host's TLS engine, here under Robolectric, so that the app's https calls (the
 * notification updates of The Scene and The Drop, the @mention search) complete. The app's HTTP library
 * (AndroidAsync 1.2.4, under Ion) hangs with the JDK's SSLEngine: it does not wrap again after a result that
 * asks for a delegated task, and when a wrap ends the handshake it drops the request it is asked to write at
 * that moment. These engines run the delegated tasks inside wrap and unwrap, and show a handshake that a wrap
 * ended as ended from the next unwrap on (the backend's TLS 1.3 server sends a session ticket right after
 * the handshake). Host.launch hands them to Ion; the JVM's trust store (stubs/backend/truststore.p12) still
 * decides whom to trust.
 */
package host;

import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

final class AndroidSsl {
    private AndroidSsl() {
    }

    /** The JVM's default TLS context (it trusts stubs/backend/truststore.p12), with Android-like engines. */
    static SSLContext context() {
        try {
            final SSLContext jdk = SSLContext.getDefault();
            return new SSLContext(new SSLContextSpi() {
                @Override protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException { }
                @Override protected SSLSocketFactory engineGetSocketFactory() { return jdk.getSocketFactory(); }
                @Override protected SSLServerSocketFactory engineGetServerSocketFactory() { return jdk.getServerSocketFactory(); }
                @Override protected SSLEngine engineCreateSSLEngine() { return new Engine(jdk.createSSLEngine()); }
                @Override protected SSLEngine engineCreateSSLEngine(String host, int port) { return new Engine(jdk.createSSLEngine(host, port)); }
                @Override protected SSLSessionContext engineGetServerSessionContext() { return jdk.getServerSessionContext(); }
                @Override protected SSLSessionContext engineGetClientSessionContext() { return jdk.getClientSessionContext(); }
            }, jdk.getProvider(), jdk.getProtocol()) { };
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Engine extends SSLEngine {
        private final SSLEngine e;

        /** A wrap ended the handshake; it shows as ended from the next unwrap on. */
        private boolean finishedByWrap;

        Engine(SSLEngine e) {
            super(e.getPeerHost(), e.getPeerPort());
            this.e = e;
        }

        /** Runs the tasks the result asks for and answers it with the handshake status that follows. */
        private SSLEngineResult inline(SSLEngineResult r) {
            if (r.getHandshakeStatus() != HandshakeStatus.NEED_TASK) return r;
            for (Runnable task; (task = e.getDelegatedTask()) != null; ) task.run();
            return new SSLEngineResult(r.getStatus(), e.getHandshakeStatus(), r.bytesConsumed(), r.bytesProduced());
        }

        @Override public SSLEngineResult wrap(ByteBuffer[] srcs, int off, int len, ByteBuffer dst) throws SSLException {
            SSLEngineResult r = inline(e.wrap(srcs, off, len, dst));
            finishedByWrap |= r.getHandshakeStatus() == HandshakeStatus.FINISHED;
            return r;
        }
        @Override public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int off, int len) throws SSLException {
            finishedByWrap = false;
            return inline(e.unwrap(src, dsts, off, len));
        }
        @Override public HandshakeStatus getHandshakeStatus() { return finishedByWrap ? HandshakeStatus.NEED_UNWRAP : e.getHandshakeStatus(); }
        @Override public Runnable getDelegatedTask() { return e.getDelegatedTask(); }
        @Override public void closeInbound() throws SSLException { e.closeInbound(); }
        @Override public boolean isInboundDone() { return e.isInboundDone(); }
        @Override public void closeOutbound() { e.closeOutbound(); }
        @Override public boolean isOutboundDone() { return e.isOutboundDone(); }
        @Override public String[] getSupportedCipherSuites() { return e.getSupportedCipherSuites(); }
        @Override public String[] getEnabledCipherSuites() { return e.getEnabledCipherSuites(); }
        @Override public void setEnabledCipherSuites(String[] suites) { e.setEnabledCipherSuites(suites); }
        @Override public String[] getSupportedProtocols() { return e.getSupportedProtocols(); }
        @Override public String[] getEnabledProtocols() { return e.getEnabledProtocols(); }
        @Override public void setEnabledProtocols(String[] protocols) { e.setEnabledProtocols(protocols); }
        @Override public SSLSession getSession() { return e.getSession(); }
        @Override public SSLSession getHandshakeSession() { return e.getHandshakeSession(); }
        @Override public void beginHandshake() throws SSLException { e.beginHandshake(); }
        @Override public void setUseClientMode(boolean mode) { e.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return e.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { e.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return e.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { e.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return e.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { e.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return e.getEnableSessionCreation(); }
        @Override public SSLParameters getSSLParameters() { return e.getSSLParameters(); }
        @Override public void setSSLParameters(SSLParameters params) { e.setSSLParameters(params); }
    }
}
