package SeldaLor;

/** ErrorFactory under the name its callers use. */
public class ErrorBuilder extends ErrorFactory {
}
