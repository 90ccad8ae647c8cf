/*
 * Formatter functions over local paths: each takes the attribute value as a path and returns a
 * part of it or a fact about the file it names. The abstract base turns the value into a Path,
 * reads basic file attributes, and renders file times in the system time zone through
 * DateFormatters, raising an InfoException that carries the function's name when any of these
 * fails. Each Get… class adds nothing and behaves exactly as its parent. DirExists and FileExists
 * use CompareFormatters with no operands. ToFileName, Platform and GetCwd work on the text alone,
 * without the base.
 */
package SeldaLor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.ZoneId;

/** The local file and path formatters; the attribute value is a path. */
abstract class FileFormatters extends BaseFunction {
    Path path(String value) throws InfoException {
        // Empty text is rejected here, because Paths.get("") would yield an empty path instead of
        // failing.
        if (value == null || value.isEmpty()) {
            throw new InfoException(name(), "The path is empty.");
        }
        try {
            return Paths.get(value);
        } catch (InvalidPathException e) {
            throw new InfoException(name(), "Invalid path " + value + ": " + e.getMessage());
        }
    }

    BasicFileAttributes attributes(String value) throws InfoException {
        try {
            // No LinkOption is passed, so symbolic links are followed. A missing file surfaces as
            // the IOException that is wrapped below.
            return Files.readAttributes(path(value), BasicFileAttributes.class);
        } catch (IOException e) {
            throw new InfoException(name(), "Cannot read the file " + value + ": " + e);
        }
    }

    String time(FileTime t, String[] params) throws InfoException {
        // Times are shown in the system default zone, with the pattern yyyy-MM-dd'T'HH:mm:ss when
        // no first parameter is given.
        return DateFormatters.format(this, t.toInstant().atZone(ZoneId.systemDefault()), param(params, 0, "yyyy-MM-dd'T'HH:mm:ss"));
    }
}

class DirectoryFormatter extends FileFormatters {
    public String getDescription() {
        return info("", "Returns the directory part of the path.", "The directory, or empty when the path has none.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // A bare name such as "a.txt" and a root such as "/" have no parent, so both give "".
        Path parent = path(value).getParent();
        return parent == null ? "" : parent.toString();
    }
}

class GetDirNameFormatter extends DirectoryFormatter {
}

class DirExistsFormatter extends CompareFormatters {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether the path names an existing directory.", "true/false or iftrue/iffalse.");
    }

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) {
        // The value does not go through path(), so null or empty text gives false instead of an
        // error.
        return value != null && !value.isEmpty() && new File(value).isDirectory();
    }
}

class FileExistsFormatter extends CompareFormatters {
    public String getDescription() {
        return info("[iftrue][, iffalse]", "Tests whether the path names an existing file.", "true/false or iftrue/iffalse.");
    }

    int operands() {
        return 0;
    }

    boolean test(String value, String[] params) {
        return value != null && !value.isEmpty() && new File(value).isFile();
    }
}

class FileCTimeFormatter extends FileFormatters {
    public String getDescription() {
        return info("[pattern]", "Returns the creation time of the file.", "The local time.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return time(attributes(value).creationTime(), params);
    }
}

class GetFileCTimeFormatter extends FileCTimeFormatter {
}

class FileMTimeFormatter extends FileFormatters {
    public String getDescription() {
        return info("[pattern]", "Returns the last modification time of the file.", "The local time.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return time(attributes(value).lastModifiedTime(), params);
    }
}

class GetFileMTimeFormatter extends FileMTimeFormatter {
}

class FileExtFormatter extends FileFormatters {
    public String getDescription() {
        return info("", "Returns the extension of the file name with its dot, or empty.", "The extension.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        Path name = path(value).getFileName();
        String n = name == null ? "" : name.toString();
        // "dir/archive.tar.gz" gives ".gz". ".bashrc" gives "", because its dot is at index 0, and
        // "readme" gives "", because lastIndexOf returns -1.
        int dot = n.lastIndexOf('.');
        return dot <= 0 ? "" : n.substring(dot);
    }
}

class GetFileExtFormatter extends FileExtFormatter {
}

class FileNameFormatter extends FileFormatters {
    public String getDescription() {
        return info("", "Returns the file name part of the path.", "The file name.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        Path name = path(value).getFileName();
        return name == null ? "" : name.toString();
    }
}

class GetFileNameFormatter extends FileNameFormatter {
}

class FileSizeFormatter extends FileFormatters {
    public String getDescription() {
        return info("", "Returns the size of the file in bytes.", "The size.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return Long.toString(attributes(value).size());
    }
}

class GetFileSizeFormatter extends FileSizeFormatter {
}

class FullPathFormatter extends FileFormatters {
    public String getDescription() {
        return info("", "Returns the absolute, normalized path.", "The full path.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // A relative path is resolved against the working directory, and normalize removes "." and
        // ".." without touching the disk. For example, "a/../b.txt" run in /home gives
        // /home/b.txt.
        return path(value).toAbsolutePath().normalize().toString();
    }
}

class GetFullPathFormatter extends FullPathFormatter {
}

class RootPathFormatter extends FileFormatters {
    public String getDescription() {
        return info("", "Returns the root of the absolute path, such as / or C:\\.", "The root.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // The path is made absolute first so that a relative value still has a root.
        Path root = path(value).toAbsolutePath().getRoot();
        return root == null ? "" : root.toString();
    }
}

class GetRootPathFormatter extends RootPathFormatter {
}

class GetCwdFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the current working directory.", "The directory.");
    }

    public String format(String value, String[] params) {
        return Paths.get("").toAbsolutePath().toString();
    }
}

class PathCombineFormatter extends FileFormatters {
    public String getDescription() {
        return info("path", "Joins the path parameter to the path in the attribute value; an absolute parameter replaces it.", "The combined path.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String other = required(params, 0, "path");
        try {
            // "/data" with "x.csv" gives "/data/x.csv". An absolute parameter is returned as it
            // is, and an empty one leaves the base path. The catch handles parameter text that
            // cannot form a path.
            return path(value).resolve(other).toString();
        } catch (InvalidPathException e) {
            throw new InfoException(name(), "Invalid path " + other + ": " + e.getMessage());
        }
    }
}

class ToFileNameFormatter extends BaseFunction {
    public String getDescription() {
        return info("[replacement]", "Replaces the characters that are not allowed in file names (\\\\ / : * ? \" < > | and control characters) with the replacement (default _).", "A valid file name.");
    }

    public String format(String value, String[] params) {
        String rep = param(params, 0, "_");
        StringBuilder sb = new StringBuilder();
        for (char c : text(value).toCharArray()) {
            // Codes 0 to 31 count as control characters. Each bad character becomes the whole
            // replacement, which may be empty or longer than one character; for example,
            // "a:b?.txt" gives "a_b_.txt".
            sb.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0 ? rep : String.valueOf(c));
        }
        return sb.toString();
    }
}

/** PLATFORM: the path with the separators of the platform the program runs on. */
class PlatformFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Converts the separators of the path to those of the platform.", "The platform path.");
    }

    public String format(String value, String[] params) {
        char sep = File.separatorChar;
        // Only the other platform's separator is swapped. On Unix "a\b" becomes "a/b", and on
        // Windows "a/b" becomes "a\b".
        return text(value).replace(sep == '/' ? '\\' : '/', sep);
    }
}
