package SeldaLor;

/**
 * Where a feed reader leaves the marker of the page that follows the one it read (the "pageprovider"
 * object of a run). The caller asks for the next page with that marker as rows@next.
 */
public interface PageProvider {
    /**
     * Gives the marker of the page that follows the one read.
     */
    String getNextPage();
}
