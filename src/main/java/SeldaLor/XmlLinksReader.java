package SeldaLor;

/** The links reader for XML answers. */
public class XmlLinksReader extends LinksReader {
    public XmlLinksReader(Context context) {
        super(context);
    }
}
