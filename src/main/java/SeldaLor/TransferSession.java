/*
 * Drives an FTP or FTPS session through a commons-net control client and gives each data transfer
 * to a LocalFileTransfer. connect must come first, since it creates the client that every later
 * command uses. upload, download and list all go through transfer, which sets the mode, opens the
 * data channel by PASV or PORT, sends the command and waits for the transfer to be marked done.
 * The public callbacks appendText, reportError, reportProgress and endTransfer fill the shared
 * text, lines, error and transferDone fields that transfer and list then read.
 */
package SeldaLor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * An FTP or FTPS session: commons-net keeps the control connection, and each transfer runs on a
 * LocalFileTransfer data connection, passive (PASV) or active (PORT), optionally compressed
 * (MODE Z). Replies that refuse a command throw a WrappedException with the reply code.
 */
class TransferSession {
    public String localHost = "";
    public byte[] lastBuffer;

    private FTPClient control;
    private String server = "";
    private boolean secure;
    private String keyStore;
    private String keyStorePassword = "";
    private String sslProtocol = "TLS";
    private String requestedAddress = "";
    private boolean passive = true;
    private boolean compressed;
    private int fetchSize = 65536;
    private final CharsetCodec codec = new CharsetCodec("UTF-8");
    private TransferCallback callback;

    private final StringBuilder text = new StringBuilder();
    private final List<String> lines = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    /**
     * Set by endTransfer and polled by transfer's wait loop; volatile because the setting and the
     * polling may happen on different threads.
     */
    private volatile boolean transferDone;
    private volatile Exception error;
    /**
     * The argument of the running command, passed to the callback's progress events.
     */
    private String remoteName = "";

    public String getServer() { return server; }

    public boolean isSecure() { return secure; }

    public void setSecure(boolean secure) { this.secure = secure; }

    public String getKeyStore() { return keyStore; }

    public String getKeyStorePassword() { return keyStorePassword; }

    public void setKeyStore(String path, String password) {
        this.keyStore = path;
        this.keyStorePassword = password;
    }

    public String getSslProtocol() { return sslProtocol; }

    public String getLocalHost() { return localHost; }

    /** The host the server named in its last PASV reply. */
    public String getRequestedAddress() { return requestedAddress; }

    /** The address of the server that the control connection reached. */
    public String getServerAddress() { return control.getRemoteAddress().getHostAddress(); }

    public CharsetCodec getCodec() { return codec; }

    public void setPassive(boolean passive) { this.passive = passive; }

    public void setCompressed(boolean compressed) { this.compressed = compressed; }

    public void setFetchSize(int size) { this.fetchSize = size; }

    /** Receives a progress event for each block moved, and onFailure when a transfer fails. */
    public void setCallback(TransferCallback callback) { this.callback = callback; }

    public List<String> getMessages() { return messages; }

    public void connect(String host, int port, String user, String password) {
        this.server = host;
        // The false argument selects explicit TLS: the control connection starts plain and is then
        // secured.
        control = secure ? new FTPSClient(sslProtocol, false) : new FTPClient();
        // the control channel checks the server's name too, as the data channel does
        if (secure) ((FTPSClient) control).setEndpointCheckingEnabled(true);
        try {
            control.connect(host, port);
            // connect does not reject a refusing greeting by itself, so the reply code is checked
            // here.
            check(control.getReplyCode());
            if (!control.login(user, password)) check(control.getReplyCode());
            // PBSZ 0 and PROT P make the data channel encrypted as well as the control channel.
            if (secure) {
                ((FTPSClient) control).execPBSZ(0);
                ((FTPSClient) control).execPROT("P");
            }
            // Binary type, so that file bytes are moved without line-ending changes.
            if (!control.setFileType(FTP.BINARY_FILE_TYPE)) check(control.getReplyCode());
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    public void disconnect() {
        try {
            control.logout();
            control.disconnect();
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    public void upload(InputStream in, String name) { transfer(2, "STOR", name, in, null); }

    public void download(String name, OutputStream out) { transfer(3, "RETR", name, null, out); }

    /** The lines of a LIST of the path. */
    public List<String> list(String path) {
        // lines holds whole lines (compressed mode) and text holds chunks; the chunks are split on
        // CRLF or LF and empty lines are dropped, so "a\r\nb\r\n" gives "a" and "b".
        transfer(4, "LIST", path, null, null);
        List<String> result = new ArrayList<>(lines);
        if (text.length() > 0)
            for (String l : text.toString().split("\r?\n")) if (!l.isEmpty()) result.add(l);
        return result;
    }

    public void rename(String from, String to) {
        try {
            if (!control.rename(from, to)) check(control.getReplyCode());
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    public void delete(String name) {
        try {
            if (!control.deleteFile(name)) check(control.getReplyCode());
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Only replies of 400 and up throw, carrying the code and the trimmed reply text; lower codes
     * pass.
     */
    private void check(int code) {
        if (code >= 400) throw new WrappedException(code, control.getReplyString().trim());
    }

    private void transfer(int state, String command, String arg, InputStream in, OutputStream out) {
        // Per-transfer state is reset so that text, lines or an error from the previous transfer
        // do not leak into this one.
        text.setLength(0);
        lines.clear();
        transferDone = false;
        error = null;
        remoteName = arg;
        LocalFileTransfer t = new LocalFileTransfer(this, null);
        try {
            // The mode is sent on every transfer, so the server follows the current value of the
            // compressed flag.
            check(control.sendCommand(compressed ? "MODE Z" : "MODE S"));
            t.setBlockSize(fetchSize);
            t.setState(state);
            t.setTransformer(compressed, fetchSize);
            t.setInput(in);
            t.setOutput(out);
            if (passive) {
                check(control.sendCommand("PASV"));
                String r = control.getReplyString();
                String[] f = r.substring(r.indexOf('(') + 1, r.indexOf(')')).split(",");
                requestedAddress = String.join(".", f[0], f[1], f[2], f[3]);
                t.setPassive(true);
                t.setRemotePort(Integer.parseInt(f[4].trim()) * 256 + Integer.parseInt(f[5].trim()));
            } else {
                t.setPassive(false);
                // The data side uses localHost when it is set, otherwise the local address of the
                // control connection.
                if (localHost.isEmpty()) t.setLocalHost(control.getLocalAddress().getHostAddress());
                else t.setLocalHost(localHost);
                int port = t.listen();
                InetAddress a = PlatformUtil.isBlank(localHost) ? null : InetAddress.getByName(localHost);
                if (a == null || a.isAnyLocalAddress()) a = control.getLocalAddress();
                check(control.sendCommand("PORT", a.getHostAddress().replace('.', ',') + "," + (port >> 8) + "," + (port & 255)));
            }
            // The data side is started before the command is sent, so it is already running when
            // the server begins.
            t.start();
            int code = control.sendCommand(command, arg);
            // A 1xx reply means the transfer has begun; any other reply closes the data side, and
            // check throws when the code is 400 or more.
            if (!FTPReply.isPositivePreliminary(code)) {
                t.close(true);
                check(code);
            }
            t.clearPending();
            // Waits up to 60 seconds for endTransfer, polling every 5 ms, then up to 60 more
            // seconds for the data side to finish.
            long until = System.currentTimeMillis() + 60000;
            while (!transferDone && System.currentTimeMillis() < until) pause();
            t.join(60000);
            // completePendingCommand reads the server's final reply for the transfer.
            if (!control.completePendingCommand()) check(control.getReplyCode());
        } catch (IOException e) {
            t.close(true);
            throw new WrappedException(e);
        }
        // A failure reported by the data side is thrown only after the control reply has been
        // read.
        if (error != null) throw new WrappedException(error);
    }

    /** Text of a listing: whole chunks, or single lines when the transfer splits them (MODE Z). */
    public void appendText(String data, int state) {
        // In compressed mode each call brings one line; otherwise the chunks are joined and split
        // later in list.
        if (compressed) lines.add(data);
        else text.append(data);
    }

    public void reportError(Exception e) { this.error = e; }

    public void beginTransfer(int direction) { transferDone = false; }

    public void endTransfer(int direction) {
        // Setting the flag releases transfer's wait loop; the callback gets the WrappedException's
        // code on failure, or 1 for any other exception.
        transferDone = true;
        if (callback != null && error != null)
            callback.onFailure(error instanceof WrappedException ? ((WrappedException) error).getCode() : 1);
    }

    /**
     * total is -1 when an endless stream is sent; data is the block received, if any. The percent
     * is 0: the size of a streamed transfer is not known.
     */
    public void reportProgress(int direction, long total, Object data) {
        if (callback != null) callback.onProgress(data instanceof byte[] ? (byte[]) data : null, remoteName, total, 0);
    }

    public void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Server notices are collected in messages for getMessages.
     */
    public void onInfo(int code, String message) { messages.add(code + " " + message); }

    public void onProgress(int progress) { messages.add("progress " + progress); }

    public void onMessage(String message) { messages.add(message); }
}
