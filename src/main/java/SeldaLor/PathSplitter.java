package SeldaLor;

/** Splits a storage path in two. */
public class PathSplitter {
    private PathSplitter() {
    }

    /**
     * With fromStart, leading "/" are dropped and the path splits at its first "/": the first
     * segment (the bucket or container) and the rest ("c/dir/f" gives "c" and "dir/f"). Otherwise
     * it splits at its last "/": the parent path and the last name ("/a/b" gives "/a" and "b").
     */
    public static void split(String path, PathPrefix first, PathPrefix second, boolean fromStart) {
        String p = path == null ? "" : path;
        int at;
        if (fromStart) {
            while (p.startsWith("/")) p = p.substring(1);
            at = p.indexOf('/');
        } else {
            at = p.lastIndexOf('/');
        }
        // Without a "/" the whole path is the first part when fromStart and the second part
        // otherwise; "/b" split from the end gives "" and "b".
        first.setValue(at < 0 ? (fromStart ? p : "") : p.substring(0, at));
        second.setValue(at < 0 ? (fromStart ? "" : p) : p.substring(at + 1));
    }
}
