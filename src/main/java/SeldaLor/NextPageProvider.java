package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The page provider of server paging: the next page is the next link of the service
 * ("pageIndex|url", a "rabbithole=" chain or an offset marker), and the links of the pages
 * seen are kept in order.
 */
public class NextPageProvider implements PageProvider, PageUrlSink {
    private String nextPage;
    /**
     * Pages are appended in the order they are added, duplicates included. getPages returns this
     * list itself, so callers see later additions.
     */
    private final List<String> pages = new ArrayList<>();

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void addPage(String page) {
        pages.add(page);
    }

    public List<String> getPages() {
        return pages;
    }
}
