/*
 * parse reads the boundary from the text given to setHeaders, walks the text given to setBody, and
 * fills two parallel lists, one entry per part. The getters read those lists by index, so parse
 * must run before them.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/** Splits a multipart body (the boundary taken from its Content-Type header) into its parts' headers and bodies. */
public class MultipartReader {
    private String headers = "";
    private String body = "";
    private final List<String> partHeaders = new ArrayList<>();
    private final List<String> partBodies = new ArrayList<>();

    public void setHeaders(String headers) { this.headers = headers == null ? "" : headers; }

    public void setBody(String body) { this.body = body == null ? "" : body; }

    public void parse() throws InfoException {
        // Clearing makes a repeated parse replace the earlier parts rather than extend them.
        partHeaders.clear();
        partBodies.clear();
        String boundary = null;
        for (String part : headers.split(";|\r\n|\n")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                // Quotes are removed, so boundary="abc" gives abc.
                boundary = p.substring(9).replace("\"", "").trim();
            }
        }
        if (PlatformUtil.isEmpty(boundary)) {
            throw new InvalidRequestException("The multipart answer has no boundary: " + headers);
        }
        String delimiter = "--" + boundary;
        int pos = body.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            // Two dashes right after a delimiter mark the closing delimiter, which ends the walk.
            if (body.startsWith("--", start)) {
                break;
            }
            int next = body.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                next = body.indexOf("\n" + delimiter, start);
            }
            // A part runs from after the delimiter line to the line break before the next
            // delimiter, or to the end when none follows.
            String part = body.substring(start, next < 0 ? body.length() : next).replaceFirst("^\r?\n", "");
            int split = part.indexOf("\r\n\r\n");
            int skip = 4;
            // A part with no blank line is all headers and gets an empty body.
            if (split < 0) {
                split = part.indexOf("\n\n");
                skip = 2;
            }
            partHeaders.add(split < 0 ? part : part.substring(0, split));
            partBodies.add(split < 0 ? "" : part.substring(split + skip));
            pos = next < 0 ? -1 : body.indexOf(delimiter, next);
        }
    }

    public int getPartCount() { return partBodies.size(); }

    public String getPartHeaders(int i) { return partHeaders.get(i); }

    public String getPartBody(int i) { return partBodies.get(i); }

    /** The Content-Type of the part, or "". */
    public String getPartContentType(int i) {
        for (String line : partHeaders.get(i).split("\r?\n")) {
            if (line.toLowerCase().startsWith("content-type:")) {
                // 13 is the length of 'content-type:', which is matched in any case.
                return line.substring(13).trim();
            }
        }
        return "";
    }
}
