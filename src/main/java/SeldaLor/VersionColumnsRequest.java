package SeldaLor;

/** The columns of a version view: a key column "Version" (the version label of each row), then the fields of the original list. */
public class VersionColumnsRequest extends ColumnsRequest {
    public VersionColumnsRequest() {
        // The version view flag is the only difference from ColumnsRequest.
        versionView = true;
    }
}
