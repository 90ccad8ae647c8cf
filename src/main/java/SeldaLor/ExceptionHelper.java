package SeldaLor;

/** ErrorFactory under the name its callers use. */
public class ExceptionHelper extends ErrorFactory {
}
