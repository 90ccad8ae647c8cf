package SeldaLor;

/**
 * The page provider of client-side paging: the reader asks for pages of pageSize rows by offset
 * (the offset marker for n is the n-th page, 1-based, and a size before it, "size|marker", also carries the size),
 * unless passThrough hands the service's own next links through.
 */
public class RowPageProvider extends NextPageProvider {
    private boolean passThrough;
    /**
     * Rows per page until setPageSize changes it; parseOffset falls back to 1000 on its own.
     */
    private int pageSize = 1000;

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    public boolean isPassThrough() {
        return passThrough;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * The number of rows to skip for a rows@next marker, with the page size put into
     * pageSizeHolder[0]: the marker for page 3 with the default size 1000 skips 2000 rows, and
     * a size of 100 with offset 300 (size, then the skip itself) skips 300 rows of pages of 100.
     */
    public static int parseOffset(String marker, int[] pageSizeHolder) {
        // A holder with no slot, or zero or less in it, means size 1000.
        int size = pageSizeHolder.length > 0 && pageSizeHolder[0] > 0 ? pageSizeHolder[0] : 1000;
        String m = marker == null ? "" : marker.trim();
        int bar = m.indexOf('|');
        boolean explicitSkip = false;
        // bar > 0: a leading | carries no size and is not read as one.
        if (bar > 0) {
            size = PlatformUtil.parseInt(m.substring(0, bar), size);
            m = m.substring(bar + 1);
            explicitSkip = true;
        }
        if (pageSizeHolder.length > 0) {
            pageSizeHolder[0] = size;
        }
        int eq = m.indexOf('=');
        // Only the part after = counts, so "page=3" and "3" give the same page.
        int n = PlatformUtil.parseInt(eq >= 0 ? m.substring(eq + 1) : m, 0);
        if (explicitSkip) {
            // An explicit skip is used as is, never below 0.
            return Math.max(0, n);
        }
        // Page 1, 0 and below skip nothing; page 4 with size 250 skips 750.
        return n <= 1 ? 0 : (n - 1) * size;
    }
}
