package SeldaLor;

/** Base of the text holders such as NamedText: they expose their text. */
public abstract class TextBase {
    public abstract String getText();

    public String toString() {
        return getText();
    }
}
