package SeldaLor;

/** ErrorFactory under the name its callers use. */
public class ODataErrors extends ErrorFactory {
}
