package SeldaLor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A named item of a script: an ordered set of attributes, each with one or more string values.
 * Attribute names may carry a prefix ("rss:title"). Names match without regard to case; where a
 * method takes a boolean "exact", true asks for the name's case to match as well. Patterns for
 * select, listNames and clear use '*' (any run) and '?' (one character), so "*", "rss:*" and
 * "*:title" work.
 */
public class ParamSet {
    private String name = "";
    /**
     * Insertion-ordered, so names are listed in the order first set.
     */
    private final LinkedHashMap<String, Vector<String>> entries = new LinkedHashMap<>();
    private boolean multiValued;
    /** When set, names match only with their case. */
    private boolean exactNames;

    public ParamSet() {
    }

    public ParamSet(String name) {
        this.name = name == null ? "" : name;
    }

    /** The named values of a row (in column-index mode, its values under their column names). */
    public ParamSet(String name, OutputRow row) {
        this(name);
        load(row.toParamSet());
    }

    public ParamSet(String name, boolean multiValued, boolean exactNames) {
        this(name);
        this.multiValued = multiValued;
        this.exactNames = exactNames;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** When set, setValue adds a value to an attribute instead of replacing its values. */
    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    private String findKey(String attr, boolean exact) {
        if (attr == null) {
            return null;
        }
        // An exact match is tried first, so with "Title" and "title" both present, "title" finds
        // its own key.
        if (entries.containsKey(attr)) {
            return attr;
        }
        if (exact || exactNames) {
            return null;
        }
        // Otherwise the first name, in insertion order, that matches ignoring case.
        for (String key : entries.keySet()) {
            if (key.equalsIgnoreCase(attr)) {
                return key;
            }
        }
        return null;
    }

    /** Sets the attribute to the single value, replacing the values it had. */
    public void set(String attr, String value) {
        Vector<String> values = new Vector<>();
        values.addElement(value);
        String key = findKey(attr, false);
        // An existing name keeps its spelling and its place: set("TITLE") on "title" stays
        // "title".
        entries.put(key == null ? attr : key, values);
    }

    public void put(String attr, String value) {
        set(attr, value);
    }

    public void setString(String attr, String value) {
        set(attr, value);
    }

    public void setValue(String attr, String value) {
        if (multiValued) {
            addValue(attr, value);
        } else {
            set(attr, value);
        }
    }

    /**
     * Adds one more value to the attribute, creating it when it does not exist. A trailing '#'
     * ("tag#") names the attribute's list of values, so it adds to "tag".
     */
    public void addValue(String attr, String value) {
        // A lone "#" is a name of its own and is kept.
        if (attr != null && attr.length() > 1 && attr.endsWith("#")) {
            attr = attr.substring(0, attr.length() - 1);
        }
        String key = findKey(attr, false);
        if (key == null) {
            set(attr, value);
        } else {
            entries.get(key).addElement(value);
        }
    }

    /** Sets all the values of the attribute; a null or empty list removes it. */
    public void setList(String attr, List values) {
        String key = findKey(attr, false);
        if (values == null || values.isEmpty()) {
            if (key != null) {
                entries.remove(key);
            }
            return;
        }
        Vector<String> copy = new Vector<>();
        for (Object v : values) {
            // Values are stored as text; null elements stay null.
            copy.addElement(v == null ? null : v.toString());
        }
        entries.put(key == null ? attr : key, copy);
    }

    /** The values of the attribute (a copy), or null when it does not exist. */
    public Vector getValues(String attr, boolean exact) {
        String key = findKey(attr, exact);
        // Changes to the returned list do not reach the set.
        return key == null ? null : new Vector<>(entries.get(key));
    }

    public Vector getList(String attr, boolean exact) {
        return getValues(attr, exact);
    }

    /** The first value of the attribute, or null when it does not exist. */
    public String getString(String attr, boolean exact) {
        String key = findKey(attr, exact);
        // A first value that is itself null also gives null; contains tells it apart from a
        // missing attribute.
        if (key == null || entries.get(key).isEmpty()) {
            return null;
        }
        return entries.get(key).firstElement();
    }

    public String getValue(String attr) {
        return getString(attr, false);
    }

    public String get(String attr) {
        return getString(attr, false);
    }

    public boolean contains(String attr) {
        return findKey(attr, false) != null;
    }

    /** The number of values of the attribute, 0 when it does not exist. */
    public int countValues(String attr, boolean exact) {
        String key = findKey(attr, exact);
        return key == null ? 0 : entries.get(key).size();
    }

    /** The number of attributes. */
    public int size() {
        return entries.size();
    }

    /**
     * The key under which results fetched for this attribute are kept: the attribute's value,
     * for example the feed URL it holds; "" when it has none.
     */
    public String getKey(String attr) {
        String value = getString(attr, false);
        // The attribute's value is the key, e.g. a feed URL; "" stands for no value.
        return value == null ? "" : value;
    }

    /** The attribute names that match the pattern, in the order they were set. */
    public Vector listNames(String pattern, boolean exact) {
        Vector<String> names = new Vector<>();
        for (String key : entries.keySet()) {
            if (matches(key, pattern, exact)) {
                names.addElement(key);
            }
        }
        return names;
    }

    public Vector listNames(String pattern) {
        return listNames(pattern, false);
    }

    public Vector getNames(String pattern) {
        return listNames(pattern, false);
    }

    public Vector getFieldNames(String pattern, boolean exact) {
        return listNames(pattern, exact);
    }

    public Vector getFieldNames(String pattern) {
        return listNames(pattern, false);
    }

    /** A new set with copies of the attributes whose names match the pattern. */
    public ParamSet select(String pattern, boolean exact) {
        // The new set takes only the name; multiValued and exactNames start as false.
        ParamSet result = new ParamSet(name);
        for (Map.Entry<String, Vector<String>> e : entries.entrySet()) {
            if (matches(e.getKey(), pattern, exact)) {
                // Names are copied as written, with their values copied.
                result.entries.put(e.getKey(), new Vector<>(e.getValue()));
            }
        }
        return result;
    }

    /** Removes the attributes whose names match the pattern; "*" empties the set. */
    public void clear(String pattern) {
        // Removal goes through the iterator, so looping does not fail with a
        // ConcurrentModificationException.
        Iterator<String> it = entries.keySet().iterator();
        while (it.hasNext()) {
            if (matches(it.next(), pattern, false)) {
                it.remove();
            }
        }
    }

    public void clearMatching(String pattern) {
        clear(pattern);
    }

    public void remove(String attr) {
        String key = findKey(attr, false);
        if (key != null) {
            entries.remove(key);
        }
    }

    /** Copies every attribute of the other set into this one, replacing those of the same name. */
    public void load(ParamSet other) {
        if (other == null) {
            return;
        }
        for (Map.Entry<String, Vector<String>> e : other.entries.entrySet()) {
            // Goes through setList, so a name matching ignoring case keeps this set's spelling.
            setList(e.getKey(), e.getValue());
        }
    }

    /**
     * Copies every attribute of the other set into this one; with append, its values are added
     * to those of an attribute of the same name, else they replace them.
     */
    public void load(ParamSet other, boolean append) {
        if (other == null || !append) {
            load(other);
            return;
        }
        for (Map.Entry<String, Vector<String>> e : other.entries.entrySet()) {
            for (String value : e.getValue()) {
                // Goes through addValue, so a source name ending in '#' adds to the name without
                // it.
                addValue(e.getKey(), value);
            }
        }
    }

    /**
     * Tests a name against a pattern. A pattern without a prefix matches only names without a
     * prefix, except "*", which matches every name.
     */
    public static boolean matches(String key, String pattern, boolean exact) {
        // A null pattern matches every name.
        if (pattern == null) {
            return true;
        }
        if (pattern.equals("*")) {
            return true;
        }
        if (!exact) {
            // Both sides are lowered, so "RSS:*" matches "rss:Title".
            key = key.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        // The whole name must match: "title" does not match "rss:title", and "*:title" does.
        return wildcard(key, 0, pattern, 0);
    }

    private static boolean wildcard(String s, int si, String p, int pi) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '*') {
                // Each split from si to the end is tried, including the empty one, so a trailing
                // '*' matches nothing as well.
                for (int k = si; k <= s.length(); k++) {
                    if (wildcard(s, k, p, pi + 1)) {
                        return true;
                    }
                }
                return false;
            }
            // '?' needs exactly one character, so "a?" does not match "a".
            if (si >= s.length() || (c != '?' && c != s.charAt(si))) {
                return false;
            }
            si++;
            pi++;
        }
        return si == s.length();
    }

    /** The attribute names in order. */
    public List<String> names() {
        return new ArrayList<>(entries.keySet());
    }

    public String toString() {
        return name + entries;
    }

    /**
     * Prefix declarations are kept apart from the attributes and are never matched by patterns.
     */
    private final LinkedHashMap<String, String> namespaces = new LinkedHashMap<>();
    private String defaultPrefix;

    /** The number of values the attribute has (0 when it has none). */
    public int countOf(String attr) {
        return countValues(attr, false);
    }

    /** Declares a namespace for the prefixed names of the set ("prefix:name"). */
    public void addNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /** The namespaces declared, by prefix. */
    public java.util.Map<String, String> getNamespaces() {
        // The live map: changes to it change the set's namespaces.
        return namespaces;
    }

    /** Makes the prefix the one unprefixed names are written under. */
    public void selectPrefix(String prefix) {
        defaultPrefix = prefix;
    }

    public String getDefaultPrefix() {
        return defaultPrefix;
    }

    /** Every attribute with a copy of its values, in order. */
    public Map<String, Vector<String>> getValues() {
        LinkedHashMap<String, Vector<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Vector<String>> e : entries.entrySet()) {
            copy.put(e.getKey(), new Vector<>(e.getValue()));
        }
        return copy;
    }

    public Map<String, Vector<String>> entries() {
        return getValues();
    }

    /** Sets each attribute of the map to its values, replacing those of the same name. */
    public void putAll(Map<String, ? extends List> values) {
        for (Map.Entry<String, ? extends List> e : values.entrySet()) {
            // An empty or null list removes the attribute.
            setList(e.getKey(), e.getValue());
        }
    }
}
