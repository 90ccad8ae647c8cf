/*
 * Feed reader variant with no members of its own; its behaviour comes from FeedReaderVariantBase.
 */
package SeldaLor;

public class SharePointFeedReaderVariant extends FeedReaderVariantBase {
}
