/*
 * Parses one name=value parameter text into a name, an optional bracketed subscript and a value,
 * and converts the value on request. A quoted value loses its quotes, and when unescape is set its
 * backslash escapes are turned into characters. The typed getters accept a fixed set of spellings
 * and raise ConfigException with code 202 on anything else.
 */
package SeldaLor;

public class HeaderParameter {

   private String name = "";
   private String value = "";
   /**
    * True only when the text had no '='. A text like "a=" still has a value, the empty string.
    */
   private boolean valueless = false;
   /**
    * -1 means not yet parsed. A failed parse leaves it at -1, so getIntValue tries again on each
    * call.
    */
   private int intCache = -1;
   private String subscript = "";


   public HeaderParameter(String text) {
      this(text, false);
   }

   public HeaderParameter(String text, boolean unescape) {
      // Null or empty text leaves every field at its default: the name and value are empty and
      // valueless is false.
      if(text != null && text.length() != 0) {
         int separator = text.indexOf("=");
         if(separator == -1) {
            this.valueless = true;
            this.name = text.trim();
         } else {
            this.name = text.substring(0, separator).trim();
            // An '=' at the very end leaves the value empty instead of taking a substring past the
            // end.
            if(separator < text.length() - 1) {
               this.value = text.substring(separator + 1).trim();
            }

            if(this.value.startsWith("\"")) {
               int end = this.value.length();
               // The closing quote is dropped only if it is there, so both "abc" and "abc in
               // quotes give abc. A lone quote gives the empty string.
               if(end > 1 && this.value.charAt(end - 1) == 34) {
                  --end;
               }

               this.value = this.value.substring(1, end);
               if(unescape) {
                  StringBuffer buffer = new StringBuffer();

                  for(int i = 0; i < this.value.length(); ++i) {
                     // A backslash followed by r, n or t becomes CR, LF or tab. Before any other
                     // character it yields that character, so \" becomes ". A lone backslash at
                     // the end is kept as it is.
                     if(this.value.charAt(i) == 92 && i + 1 < this.value.length()) {
                        ++i;
                        if(this.value.charAt(i) == 114) {
                           buffer.append('\r');
                        } else if(this.value.charAt(i) == 110) {
                           buffer.append('\n');
                        } else if(this.value.charAt(i) == 116) {
                           buffer.append('\t');
                        } else {
                           buffer.append(this.value.charAt(i));
                        }
                     } else {
                        buffer.append(this.value.charAt(i));
                     }
                  }

                  this.value = buffer.toString();
               }
            }
         }

         // A bracketed subscript is cut out of the name. For example, col[3]=v gives the name col,
         // the subscript 3 and the value v. A missing closing bracket takes the rest of the name
         // as the subscript.
         int open = this.name.indexOf("[");
         if(open != -1) {
            int close = this.name.indexOf("]", open);
            if(close < 0) {
               close = this.name.length();
            }

            if(close != open) {
               this.subscript = this.name.substring(open + 1, close).trim();
            }

            // Any text after the closing bracket is rejoined to the name and is not trimmed again.
            this.name = this.name.substring(0, open) + (close == this.name.length()?"":this.name.substring(close + 1));
         }

      }
   }

   public int getIntValue() {
      // Parses the subscript, not the value. A negative subscript fails the cache check and is
      // parsed again on every call.
      if(this.intCache < 0) {
         try {
            this.intCache = Integer.parseInt(this.subscript);
         } catch (Exception ignored) {
            ;
         }
      }

      return this.intCache;
   }

   public String getSubscript() {
      return this.subscript;
   }

   public boolean isValueless() {
      return this.valueless;
   }

   public boolean nameEquals(String other) {
      return StringUtil.equalsIgnoreCase(this.name, other);
   }

   public String getName() {
      return this.name;
   }

   public String getValue() {
      return this.value;
   }

   public String getText() {
      return this.value;
   }

   public boolean getBooleanValue() throws ConfigException {
      String text = this.value.toLowerCase().trim();
      // Matching ignores case and surrounding spaces: 1, yes and true give true, while 0, no and
      // false give false.
      if(!text.equals("1") && !text.equals("yes") && !text.equals("true")) {
         if(!text.equals("0") && !text.equals("no") && !text.equals("false")) {
            throw new ConfigException(202, "Error parsing boolean value \"" + this.name + "\": [" + this.value + "]");
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   public int getIntegerValue() throws ConfigException {
      String text = this.value.toLowerCase().trim();

      try {
         // A 0x prefix, in either case because the text is lowercased, selects hex parsing of the
         // rest; otherwise Integer.parseInt is used. A failure in either path becomes
         // ConfigException 202.
         return text.startsWith("0x")?(int)StringUtil.parseHex(text.substring(2)):Integer.parseInt(text);
      } catch (Exception e) {
         throw new ConfigException(202, "Error parsing integer value \"" + this.name + "\": [" + this.value + "]");
      }
   }

   public long getLongValue() throws ConfigException {
      String text = this.value.toLowerCase().trim();

      try {
         return text.startsWith("0x")?StringUtil.parseHexLong(text.substring(2)):Long.parseLong(text);
      } catch (Exception e) {
         throw new ConfigException(202, "Error parsing long value \"" + this.name + "\": [" + this.value + "]");
      }
   }
}
