package SeldaLor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An ini file of [section] headers and key=value lines. Lines starting with # or ; are comments;
 * a value keeps everything after the first '=' (so connection strings with '=' and ';' survive).
 * Section and key names are looked up ignoring case; keys keep the order of the file.
 */
public class IniFile {
  private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

  /**
   * The file is read as UTF-8, and a read failure becomes a Config error naming the path.
   */
  public static IniFile load(String path) throws InfoException {
    try {
      return parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw Messages.exception("Config", "The config file '{0}' can't be read: {1}", path, e.getMessage());
    }
  }

  public static IniFile parse(String text) {
    IniFile ini = new IniFile();
    Map<String, String> current = null;
    // A leading byte order mark is dropped, so the first line still parses as a header or comment.
    if (text.startsWith("\uFEFF")) {
      text = text.substring(1);
    }
    // Splits on CRLF, CR or LF, so files from any platform parse alike.
    for (String raw : text.split("\r\n|\r|\n")) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
        continue;
      }
      // Section names are stored in lower case, and a repeated header adds to the same section.
      if (line.startsWith("[") && line.endsWith("]")) {
        String name = line.substring(1, line.length() - 1).trim().toLowerCase();
        current = ini.sections.computeIfAbsent(name, k -> new LinkedHashMap<>());
        continue;
      }
      // Key lines that come before the first section header are ignored.
      if (current == null) {
        continue;
      }
      int eq = line.indexOf('=');
      // A line with no '=' becomes a key with an empty value. Key case is kept, and a repeated key
      // keeps its first position but takes the later value.
      String key = (eq < 0 ? line : line.substring(0, eq)).trim();
      String value = eq < 0 ? "" : line.substring(eq + 1).trim();
      current.put(key, value);
    }
    return ini;
  }

  public boolean hasSection(String section) {
    return section != null && sections.containsKey(section.toLowerCase());
  }

  /** The value of a key, or null when the section or key is missing. */
  public String getValue(String section, String key) {
    Map<String, String> values = section == null ? null : sections.get(section.toLowerCase());
    if (values == null || key == null) {
      return null;
    }
    for (Map.Entry<String, String> e : values.entrySet()) {
      // The first key in file order that matches ignoring case wins, since keys differing only in
      // case are stored separately.
      if (e.getKey().equalsIgnoreCase(key.trim())) {
        return e.getValue();
      }
    }
    return null;
  }

  /** The keys of a section in file order, or null when the section is missing. */
  public Vector<String> getKeys(String section) {
    Map<String, String> values = section == null ? null : sections.get(section.toLowerCase());
    return values == null ? null : new Vector<>(values.keySet());
  }
}
