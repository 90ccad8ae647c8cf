package SeldaLor;

import java.util.Vector;

/**
 * One name=value pair of a MIME header line, with RFC 2184 encoded values and continuations
 * joined.
 */
class MimeParameter {

    /**
     * Name of the pair
     */
    private String name                  = "";

    /**
     * Value of the pair
     */
    private String value                 = "";

    /**
     * Encoded-word character set, null if there was none
     */

    private String charset;

    /**
     * Encoded-word language, null if there was none
     */

    private String language;

    /**
     * Flag to keep whether this value is encoded according rfc 2184 or not
     */

    private boolean encoded             = false;

    /**
     * Returns substring of given character array
     */

    private static String substringTrimmed(char[] chars, int start, int end,
                                   boolean trimmed, boolean unquoted) {

        // Whitespace is trimmed before quotes are stripped, so a quoted value with spaces around
        // it still loses its quotes. Only one quote is removed from each end.
        if (trimmed) {
            // start may reach chars.length and end never passes start, so an all-blank range gives
            // an empty string.
            while(start < chars.length && Character.isWhitespace(chars[start]))
              start++;

            while(end > start && Character.isWhitespace(chars[end-1]))
              end--;
        }

        if (unquoted) {
            // Example: '  "a b"  ' gives 'a b'; inner spaces stay.
            if (start < end && chars[start] == '"')
              start++;

            if (start < end && chars[end-1] == '"')
              end--;
        }

        return new String(chars, start, (end-start));
    }

    /**
     * Parses a given header line and returns vector of MimeParameter objects
     */

    public static Vector parse(String line) throws WrappedException {

        return parseWithSeparator(line, ';');

    }

    /**
     * Each %XX is replaced by a single byte and the bytes are decoded with the given charset. A %
     * too close to the end to hold two hex digits is kept as it is.
     */
    private static String decodePercent(String str, String charSet, String lang) {
        byte[] bytes = ByteUtil.toBytes(str);
        ByteStringBuilder s = new ByteStringBuilder();
        s.setCharset(charSet);
        int i = 0;
        while (i < bytes.length) {
          byte b = bytes[i++];
          // i already points past the '%'. Example: 'a%20b' yields the bytes a, 0x20, b.
          if (b == (byte)'%' && i + 2 <= bytes.length) {
            b = HexUtil.parseByte(bytes, i);
            i += 2;
          }
          s.append(b);
        }
        return s.getString();
    }

    /**
     * Parses a given header line and returns vector of MimeParameter objects
     */

    public static Vector parseWithSeparator(String line, char separator) throws WrappedException {
        Vector result = new Vector();
        char[] chars = new char[0];

        String encodedName = "";
        String valHolder = "";
        int i;
        int st = 0;
        int ph = 0;
        // Quote state for values only; an unbalanced quote makes the rest of the line one value.
        boolean isComment = false;

        // A null or empty line leaves chars empty, so the result is an empty vector.
        if (line != null && line.length() > 0) {
            chars = line.toCharArray();
        }

        for (i = 0; i < chars.length; i++) {
            char c = chars[i];

            switch (ph) {
                case 0:
                    // Before an '=' is found, a separator restarts the name, so bare tokens with
                    // no value are dropped.
                    if (c == separator) {
                        st = i + 1;
                    } else if (c == '=') {
                        // The name is trimmed but keeps any quotes.
                        encodedName = substringTrimmed(chars, st, i,
                                                       true /*trimmed*/,
                                                       false /*unquoted*/);
                        st = i + 1;
                        ph = 1;
                    }

                    break;

                case 1:
                    // Double quotes toggle a quoted state, so separators inside quotes do not end
                    // the value.
                    if (c == '"') {
                        isComment = !isComment;
                    } else if (c == separator && !isComment) {
                        // Example: 'a = " x;y " ; b=2' gives a with value ' x;y ' and b with 2.
                        valHolder = substringTrimmed(chars, st, i,
                                                       true /*trimmed*/,
                                                       true /*unquoted*/);

                        result.addElement(new MimeParameter(encodedName, valHolder));

                        st = i + 1;
                        ph = 0;
                    }

                    break;
            }

        }

        // flush the leftovers
        if (ph == 1) {
            // A trailing name with no '=' is still in phase 0 here and is dropped.
            valHolder = substringTrimmed(chars, st, i,
                                         true /*trimmed*/,
                                         true /*unquoted*/);

            result.addElement(new MimeParameter(encodedName, valHolder));
        }

        String lastvalue = "";
        String mapname = "";
        String name = "";
        String val = "";
        MimeParameter lastpair = null;

        for (i = 0; i < result.size(); i++) {
          MimeParameter pair = (MimeParameter)result.elementAt(i);
          name = pair.getName();
          val = pair.getValue();

          // Continuation parameters such as name*0, name*1 and so on are joined into the *0 pair.
          // ix > 0 requires that the name is not empty before *0.
          int ix = name.indexOf("*0");

          // Example: title*0*=us-ascii'en'a%20 and title*1*=b end as one pair 'title' valued 'a
          // b'. mapname keeps the '*', here 'title*'.
          if (ix > 0) {
            mapname = name.substring(0, ix+1);
            lastpair = pair;
            pair.setName(name.substring(0, ix));
          }

          if (name.endsWith("*")) {

            // Only a name not holding '*0' loses its trailing '*' here; the head was renamed
            // above.
            if (ix < 0)
              pair.setName(name.substring(0, name.length() - 1));

            // get charset and language
            int ix1 = val.indexOf('\'', 0);
            int ix2 = val.indexOf('\'', ix1+1);

            // ix1 > 0 requires a non-empty charset; with '' at the start the quotes stay in the
            // value. Language may be empty.
            if (ix1 > 0 && ix2 > ix1) {
              String charSet = val.substring(0, ix1);
              String lang = val.substring(ix1+1, ix2);
              val = val.substring(ix2+1);
              pair.charset = charSet;
              pair.language = lang;
            }

            // mark this as encoded, and postpone the decoding up to the end
            pair.encoded = true;
            pair.setValue(val);
          }

          // A continuation is appended to the head pair and removed, and i is decremented so the
          // shifted element is not skipped. A pair that is not a continuation ends the group and
          // is looked at again.
          if (lastpair != null && ix < 0) {
            // Each following pair whose name starts with mapname is appended in list order; part
            // numbers are not checked.
            if (name.startsWith(mapname) ) {
              lastpair.setValue(lastpair.getValue() + val);
              result.removeElementAt(i);
            } else {
              mapname = "";
              lastpair = null;
            }
            i--;
          }
        }

        // Decoding happens only after every continuation is joined, so percent escapes split
        // across parts decode as a whole.
        for (i = 0; i < result.size(); i++) {
          MimeParameter pair = (MimeParameter)result.elementAt(i);
          if (pair.encoded) pair.decodeValue();
        }

        return result;
    }

    /**
     * Checks if the given pair has specified name.
     */

    public static boolean hasName(Vector pairs, String name) {
  		int i;
  		for(i = 0; i < pairs.size(); ++i) {
  			MimeParameter pair = (MimeParameter)pairs.elementAt(i);
  			if(pair.matchesName(name)) {
  				return true;
  			}
  		}
      return false;
  }

    /**
     * Find the value of given pair.
     */

    public static String findValue(Vector pairs, String name) {
  		int i;
  		for(i = 0; i < pairs.size(); ++i) {
  			MimeParameter pair = (MimeParameter)pairs.elementAt(i);
  			// Names match ignoring case, and with duplicates the first pair wins.
  			if(pair.matchesName(name)) {
  				return pair.getValue();
  			}
  		}
      // A missing name gives an empty string, not null.
      return "";
    }


    public MimeParameter(String name, String value) {
        setName(name);
        setValue(value);
    }

    public void setName(String name) { this.name = name; }

    public String getName()          { return name;  }

    public void setValue(String value) { this.value = value; }

    public String getValue()         { return value; }

    public boolean matchesName(String name) {
        // The argument must not be null; this pair's name may be.
        return name.equalsIgnoreCase(this.name);
    }

    /**
     * Returns name=value
     */

    @Override
    public String toString() {
        // The value is wrapped in quotes as stored; inner quotes are not escaped.
        return name + "=\"" + value + "\"";
    }

    private void decodeValue() {
      if (!encoded) return;
      this.value = decodePercent(this.value, this.charset, this.language);
    }
}
