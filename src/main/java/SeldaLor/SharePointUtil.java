package SeldaLor;

/** SharePointHelper under the name the copy job calls. */
public class SharePointUtil extends SharePointHelper {
}
