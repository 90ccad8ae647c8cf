package SeldaLor;

import java.util.TreeSet;

/**
 * How a request is to be answered: the format asked for ("infocon", "wsdl", "iqy", "infoxml",
 * ...), the content written when the answer is a document, where input values may come from
 * (valueSource, "name=value;..."), and options set on the way (FormatAsEntry, ...).
 */
public class RequestSession {
    public String format;
    public byte[] content;
    public String valueSource;
    /**
     * Names compare ignoring case: set FormatAsEntry, and asking for formatasentry gives true; a
     * duplicate is kept once.
     */
    private final TreeSet<String> options = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public void setOption(String option) {
        options.add(option);
    }

    public boolean isOptionSet(String option) {
        return options.contains(option);
    }
}
