package SeldaLor;

/** Collects the "pageIndex|url" links of the pages a feed reader saw after the first one. */
public interface PageUrlSink {
    /**
     * Each entry is given as "pageIndex|url".
     */
    void addPage(String page);
}
