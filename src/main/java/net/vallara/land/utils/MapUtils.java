/*
 * Reads typed values from nested String-keyed maps by following a path of keys: path "a","b" reads
 * map.get("a").get("b"). getNestedValue walks the path, and the public getters convert the value
 * found. They return null or the caller's default when the path breaks or the type does not fit.
 */
package net.vallara.land.utils;

import java.util.Map;

public class MapUtils {
    /**
     * Each key except the last must lead to a Map, or the walk returns null; the last lookup's
     * result is returned as it is. A null or empty map gives null, and an empty path returns the
     * map itself.
     */
    private static Object getNestedValue(Map<String, ?> map, String... path) {
        if (map == null || map.isEmpty())
            return null;

        Object element = map;
        int index = 0;
        for (String key : path) {
            element = ((Map<String, ?>) element).get(key);
            index++;

            // Stopping here lets the final value be of any type, including one that is not a map.
            if (index == path.length)
                break;

            if (element == null || !(element instanceof Map<?, ?>)) {
                element = null;
                map = null;
                break;
            }
        }

        return element;
    }

    /**
     * Integer, Double and Float values become their text, so 3.0 gives "3.0". Long, Boolean and
     * other types give null.
     */
    public static String getString(Map<String, ?> map, String... path) {
        Object object = getNestedValue(map, path);
        if (object == null)
            return null;

        if (object instanceof String)
            return (String) object;

        // Return String representation for these numeric types
        if (object instanceof Integer || object instanceof Double || object instanceof Float)
            return String.valueOf(object);

        return null;
    }

    /**
     * Doubles and floats are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Strings are
     * trimmed and parsed, so " 42 " gives 42. An unparsable string, any other type, or a
     * RuntimeException during the walk yields defaultValue.
     */
    public static int getInt(Map<String, ?> map, int defaultValue, String ... path) {
        try {
            Object object = getNestedValue(map, path);
            if (object == null)
                return defaultValue;

            if (object instanceof Integer) {
                return (Integer) object;
            } else if (object instanceof Double) {
                Double doubleValue = (Double)object;
                return doubleValue.intValue();
            } else if (object instanceof Float) {
                Float floatValue = (Float)object;
                return floatValue.intValue();
            } else if (object instanceof String) {
                try {
                    return Integer.parseInt(((String)object).trim());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        } catch (RuntimeException e) {
            return defaultValue;
        }

        return defaultValue;
    }


    /**
     * Only an actual Boolean counts; the string "true" or the number 1 returns defaultValue.
     */
    public static boolean getBoolean(Map<String, ?> map, boolean defaultValue, String... path) {
        try {
            Object object = getNestedValue(map, path);
            if (object == null)
                return defaultValue;

            if (object instanceof Boolean)
                return (Boolean) object;
        } catch (RuntimeException e) {
            return defaultValue;
        }

        return defaultValue;
    }

    /**
     * null from getString covers a missing path and an unsupported type alike, and both return
     * defaultValue.
     */
    public static String getStringOrDefault(Map<String, ?> map, String defaultValue, String... path) {
        String object = getString(map, path);
        return object == null ? defaultValue : object;
    }
}
