package SeldaLor;

/** The links reader for JSON answers. */
public class JsonLinksReader extends LinksReader {
    public JsonLinksReader(Context context) {
        super(context);
    }
}
