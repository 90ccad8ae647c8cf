package SeldaLor;

import java.util.Map;

/** Lookups on maps with text keys. */
public class MapUtil {
    private MapUtil() {
    }

    /** The value of the key, or of a key that differs only in case, or null. */
    public static Object get(Map<?, ?> map, String key) {
        if (map == null) return null;
        // An exact key is tried first. Otherwise the first String key that is equal ignoring case
        // wins, in the map's iteration order.
        if (map.containsKey(key)) return map.get(key);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getKey() instanceof String && ((String) e.getKey()).equalsIgnoreCase(key)) return e.getValue();
        }
        return null;
    }
}
