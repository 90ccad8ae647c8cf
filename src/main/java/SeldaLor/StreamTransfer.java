package SeldaLor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * One data connection of a file transfer. setTransferring(true, ...) connects to the remote port
 * (passive) or listens and accepts (active, handed to handleSocket) on a worker thread. Once a
 * socket is attached the worker fires onReadComplete; a secure channel that asks for it with
 * setStatus(0) then gets its TLS handshake and a second onReadComplete. While receiving, every
 * block read fires onData; at the end of the stream the socket closes and onReadFailed fires.
 */
abstract class StreamTransfer {
    protected final Object streamSource;
    protected final Integer readChannel = 1;
    protected final Integer writeChannel = 2;
    protected int transferPhase;

    private Integer channel = readChannel;
    private boolean outputMode;
    private int blockSize = 65536;
    private String server = "";
    private boolean secure;
    private String keyStore;
    private String keyStorePassword = "";
    private String sslProtocol = "TLS";
    private String localHost;
    private String remoteAddress;
    private int remotePort;
    private boolean passive = true;
    private volatile boolean receiving;
    private boolean startTls;
    private int priority = Thread.NORM_PRIORITY;
    private int progress;
    private volatile Socket socket;
    private ServerSocket listener;
    private Thread worker;

    protected StreamTransfer(Object streamSource) {
        this.streamSource = streamSource;
    }

    public void setOutputMode(boolean output) { this.outputMode = output; }

    /** True while the transfer sends; false while it receives. */
    public boolean isOutputMode() { return outputMode; }

    /** Selects the channel that progress is counted on. */
    public void selectChannel(Integer ch) { this.channel = ch; }

    public Integer getChannel() { return channel; }

    public void setBlockSize(int size) { this.blockSize = size; }

    public int getFetchSize() { return blockSize; }

    public void setServer(String server) { this.server = server; }

    public void setSecure(boolean secure) { this.secure = secure; }

    /** A PKCS#12 key store file for the TLS side; null trusts the JDK's defaults. */
    public void setKeyStore(String path) { this.keyStore = path; }

    public void setKeyStorePassword(String password) { this.keyStorePassword = password == null ? "" : password; }

    public void setSslProtocol(String protocol) { this.sslProtocol = protocol == null || protocol.isEmpty() ? "TLS" : protocol; }

    /** The local address to bind to; null or blank binds to any. */
    public void setLocalHost(String host) { this.localHost = host; }

    public void setRemoteAddress(String address) { this.remoteAddress = address; }

    public void setRemotePort(int port) { this.remotePort = port; }

    public void setPassive(boolean passive) { this.passive = passive; }

    public void setReceiving(boolean receiving) { this.receiving = receiving; }

    public void setPriority(int priority) {
        this.priority = priority;
        if (worker != null) worker.setPriority(priority);
    }

    /** 2 on a secure channel (its TLS handshake comes after the connection), else 0. */
    protected int getRequestType() { return secure ? 2 : 0; }

    /** Status 0 asks for the TLS handshake once the current onReadComplete returns. */
    protected void setStatus(int status) { this.startTls = status == 0 && secure; }

    /**
     * Listens for an active-mode connection on the local host and returns the port; a later
     * setTransferring(true, ...) accepts on it.
     */
    public int listen() {
        try {
            listener = new ServerSocket(0, 1, blank(localHost) ? null : InetAddress.getByName(localHost));
            return listener.getLocalPort();
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    public void attachSocket(Socket s) { this.socket = s; }

    public boolean isOpen() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    /** True when a new connection may start: by default, when none is open. */
    protected boolean canContinue() { return !isOpen(); }

    /** Takes an accepted active-mode connection. */
    protected boolean handleSocket(Socket s) {
        attachSocket(s);
        setTransferring(true, false);
        return true;
    }

    /**
     * On: starts the connection on a worker thread, or, called with a socket attached, runs the
     * transfer on it. Off: closes the connection, at once when abort is set, else after the
     * written data is flushed.
     */
    public void setTransferring(boolean on, boolean abort) {
        if (!on) {
            closeSocket(abort);
            return;
        }
        if (socket != null) {
            run();
            return;
        }
        closed = false;
        worker = new Thread(() -> {
            try {
                if (passive) {
                    Socket s = new Socket();
                    if (!blank(localHost)) s.bind(new InetSocketAddress(localHost, 0));
                    s.connect(new InetSocketAddress(blank(remoteAddress) ? server : remoteAddress, remotePort), 30000);
                    attachSocket(s);
                    run();
                } else {
                    if (listener == null) listen();
                    Socket s = listener.accept();
                    listener.close();
                    listener = null;
                    if (!handleSocket(s)) s.close();
                }
            } catch (Exception e) {
                reportError(e);
                closeSocket(true);
                // a connection closed on purpose (close) has not failed
                if (!closed) onReadFailed(1, WrappedException.describe(e));
            }
        }, "transfer");
        worker.setDaemon(true);
        worker.setPriority(priority);
        worker.start();
    }

    /** Starts a new connection when canContinue allows it. */
    public void resume(boolean startPending) {
        if (canContinue()) {
            socket = null;
            setTransferring(true, false);
        }
    }

    /** Waits for the worker to end, at most the given time. */
    public void join(long millis) {
        try {
            if (worker != null) worker.join(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        try {
            transferPhase = 0;
            onReadComplete(0, "");
            if (startTls && isOpen()) {
                startTls = false;
                socket = tls(socket);
                onReadComplete(0, "");
            }
            if (receiving && isOpen()) {
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[blockSize];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    if (n > 0) onData(java.util.Arrays.copyOf(buf, n), true);
                }
            }
            closeSocket(false);
            onReadFailed(0, "");
        } catch (IOException e) {
            reportError(e);
            closeSocket(true);
            if (!closed) onReadFailed(1, WrappedException.describe(e));
        }
    }

    private Socket tls(Socket plain) throws IOException {
        try {
            KeyManagerFactory kmf = null;
            if (keyStore != null) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(keyStore)) {
                    ks.load(in, keyStorePassword.toCharArray());
                }
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, keyStorePassword.toCharArray());
            }
            SSLContext ctx = SSLContext.getInstance(sslProtocol);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, server, plain.getPort(), true);
            s.setUseClientMode(true);
            SSLParameters params = s.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(params);
            s.startHandshake();
            return s;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Writes to the connection; flags bit 1 flushes. */
    public void send(byte[] b, int off, int len, int flags) throws IOException {
        if (!isOpen()) throw new IOException("The data connection is closed.");
        OutputStream out = socket.getOutputStream();
        out.write(b, off, len);
        if ((flags & 2) != 0) out.flush();
    }

    /** Lets other threads run while the transfer waits. */
    public void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Set by close, so the worker's failure on the closed connection isn't reported as a failed read. */
    private volatile boolean closed;

    private void closeSocket(boolean abort) {
        Socket s = socket;
        try {
            if (s != null && !s.isClosed()) {
                if (!abort && !s.isOutputShutdown() && !(s instanceof SSLSocket)) s.shutdownOutput();
                s.close();
            }
            if (listener != null) listener.close();
        } catch (IOException e) {
            reportError(e);
        }
    }

    public void close(boolean force) {
        closed = true;
        closeSocket(force);
    }

    public void reportError(Exception e) {
        onMessage(WrappedException.describe(e));
    }

    public int getProgress() { return progress; }

    public void onProgress(int progress) { this.progress = progress; }

    public abstract void onReadComplete(int status, String message);

    public abstract void onReadFailed(int status, String message);

    public abstract void onData(byte[] data, boolean more);

    public abstract void onInfo(int status, String message);

    public abstract void onMessage(String message);

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
}
