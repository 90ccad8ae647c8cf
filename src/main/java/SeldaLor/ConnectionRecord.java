package SeldaLor;

/** What a client connection is known by: its user, its log name and its property catalogue. */
abstract class ConnectionRecord {
    protected final String user;
    protected final String log;
    protected final ConnectionProperties info;

    /**
     * The fields are final: a record never changes its user, log or catalogue.
     */
    protected ConnectionRecord(String user, String log, ConnectionProperties info) {
        this.user = user;
        this.log = log;
        this.info = info;
    }
}
