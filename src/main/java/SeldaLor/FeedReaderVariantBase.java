package SeldaLor;

/** The SharePoint feed reader under the name its variant extends. */
public class FeedReaderVariantBase extends SharePointFeedReader {
}
