/*
 * Static helpers that turn maps, ContentValues, arrays, iterables and SparseIntArray into
 * "key=value" strings joined by a delimiter, and parse such strings back into a map. Every join
 * overload defaults to "&" between pairs and always writes "=" between key and value. split
 * reverses the Map form, decoding with StringUtils.decode when encoding was used. The file also
 * has null-tolerant emptiness checks, linear index search, entry sorting into an ordered map, and
 * random list picks.
 */
package com.norbelor.lib.util;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CollectionUtils {
    public static final String DEFAULT_DELIMITER = "&";
    public static final String DEFAULT_SEPARATOR = "=";

    /**
     * Example: {"a":"1","b":"2"} gives "a=1&b=2"; pair order follows the ContentValues key
     * iteration.
     */
    public static String join(ContentValues map) {
        return join(DEFAULT_DELIMITER, map);
    }

    /**
     * 将ContentValues格式化成字符串。样例：{"a":"1","b":"2"}= "a=1&b=2"
     */
    public static String join(CharSequence delimiter, ContentValues map) {
        if (null == map || map.size() <= 0) {
            return "";
        }
        // A single space as delimiter skips pair formatting and returns the ContentValues' own
        // toString instead.
        if (" ".equals(delimiter)) {
            return map.toString();
        }
        final StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String key : map.keySet()) {
            // getAsString gives null for a null value, and StringBuilder appends a null String as
            // the text "null".
            final String value = map.getAsString(key);
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(key).append(DEFAULT_SEPARATOR).append(value);
        }
        return builder.toString();
    }

    /**
     * 将Iterable格式化成以默认'&'分割的字符串
     */
    public static String join(Iterable tokens) {
        return join(DEFAULT_DELIMITER, tokens);
    }

    /**
     * 将Iterable格式化成指定[delimiter]分割的字符串
     */
    public static String join(CharSequence delimiter, Iterable tokens) {
        // TextUtils.join writes each element's toString; a null or element-less iterable gives ""
        // before TextUtils is reached.
        return (isEmpty(tokens)) ? "" : TextUtils.join(delimiter, tokens);
    }

    /**
     * 将数组格式化成以默认'&'分割的字符串
     */
    public static <T> String join(T[] tokens) {
        return join(DEFAULT_DELIMITER, tokens);
    }

    /**
     * 将数组格式化成指定[delimiter]分割的字符串
     */
    public static <T> String join(CharSequence delimiter, T[] tokens) {
        return (null == tokens || tokens.length <= 0) ? "" : TextUtils.join(delimiter, tokens);
    }

    /**
     * 将Map格式化成以默认'&'分割的字符串。样例：{"a":1,"b":2} = a=1&b=2
     */
    public static <T> String join(Map<String, T> map) {
        return join(DEFAULT_DELIMITER, map);
    }

    /**
     * 将Map格式化成以指定[delimiter]分割的字符串。样例：{"a","1"}，逗号分割，格式化 a=1
     *
     * @param map       格式化数据
     * @param delimiter 分割符
     */
    public static <T> String join(CharSequence delimiter, Map<String, T> map) {
        return join(delimiter, map, false);
    }

    /**
     * @param map           格式化数据
     * @param delimiter     分割符
     * @param encodeStrings 是否编码
     */
    public static <T> String join(CharSequence delimiter, Map<String, T> map, boolean encodeStrings) {
        // Null and empty maps both give "", so callers cannot tell them apart from the result.
        if (isEmpty(map)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        final Set<Map.Entry<String, T>> set = map.entrySet();
        for (Map.Entry<String, T> entry : set) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(delimiter);
            }
            final String key = entry.getKey();
            // A null key becomes an empty name, so {null:1} gives "=1"; encoding is applied only
            // to non-null keys and values.
            builder.append((null != key)
                    ? (encodeStrings) ? StringUtils.encode(key) : key
                    : "").append(DEFAULT_SEPARATOR);
            final Object value = entry.getValue();
            // A null value writes nothing after "=", e.g. {"a":1,"b":null} gives "a=1&b=".
            if (null == value) {
                builder.append("");
            } else {
                String str = value.toString();
                builder.append((encodeStrings) ? StringUtils.encode(str) : str);
            }
        }
        return builder.toString();
    }

    /**
     * 根据默认'&'分割字符串，得到格式化后的map
     */
    public static Map<String, String> split(String str) {
        return split(DEFAULT_DELIMITER, str);
    }

    /**
     * 根据默认[delimiter]分割字符串，得到格式化后的map
     */
    public static Map<String, String> split(String delimiter, String str) {
        return split(delimiter, str, false);
    }

    /**
     * 根据默认[delimiter]分割字符串，得到格式化后的map
     */
    public static Map<String, String> split(String delimiter, String str, boolean decodeStrings) {
        // A HashMap is returned, so the order of pairs in the input string is not kept.
        final Map<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(str)) {
            return map;
        }
        // The delimiter is taken literally, as join writes it, so "|" or "." split as themselves.
        // A pair like "a=b=c" keeps "b=c" as the value. A duplicate key keeps the last value.
        // An empty segment ("a=1&&b=2") adds the key "" with value "".
        final String[] split = str.split(Pattern.quote(delimiter));
        for (String nameValuePair : split) {
            // With limit 2 the result always has at least one element, so keyValues[0] is always
            // present; a segment without "=" such as "b" maps to "".
            final String[] keyValues = nameValuePair.split(DEFAULT_SEPARATOR, 2);
            if (decodeStrings) {
                map.put(StringUtils.decode(keyValues[0]),
                        (keyValues.length > 1) ? StringUtils.decode(keyValues[1]) : "");
            } else {
                map.put(keyValues[0],
                        (keyValues.length > 1) ? keyValues[1] : "");
            }
        }
        return map;
    }

    /**
     * Find element's index in the array.
     */
    public static int indexOf(int[] array, final int value) {
        if (null != array) {
            final int count = array.length;
            for (int i = 0; i < count; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Find element's index in the array.
     */
    public static <T> int indexOf(T[] array, T value) {
        // A null value returns -1 without scanning; matching uses equals on the array element.
        if (null != array && null != value) {
            final int count = array.length;
            for (int i = 0; i < count; i++) {
                if (array[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 在集合[src]中，找到某个元素
     */
    public static <T> T search(Collection<T> src, T... dataSet) {
        // Candidates are tried in argument order, so the first one contained in src wins even if a
        // later one also matches; null when src is null or none match.
        if (null != src) {
            for (T obj : dataSet) {
                if (src.contains(obj)) {
                    return obj;
                }
            }
        }
        return null;
    }

    public static <K, V> boolean isEmpty(Map<K, V> map) {
        return null == map || map.isEmpty();
    }

    public static boolean isEmpty(Iterable iterable) {
        // Checks for a first element by creating an iterator, which also covers iterables that are
        // not Collections.
        return null == iterable || !iterable.iterator().hasNext();
    }

    public static <T> boolean isEmpty(Collection<T> collection) {
        return null == collection || collection.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return null == array || array.length == 0;
    }

    /**
     * Keys come out in SparseIntArray's ascending key order, e.g. {3:7, 1:5} with "," gives
     * "1=5,3=7"; an empty array gives "".
     */
    public static String join(CharSequence delimiter, SparseIntArray array) {
        if (array == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;


            for (int i = 0; i < array.size(); i++) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append(delimiter);
                }

                sb.append(array.keyAt(i)).append(DEFAULT_SEPARATOR).append(array.valueAt(i));
            }

            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }

    //按cmp对Map的条目排序，返回保持该顺序的Map
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMap(Map<K, V> map, Comparator<Map.Entry<K, V>> cmp) {
        // Entries are copied into a list so they can be sorted without touching the source map.
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        // Collections.sort is stable, so entries cmp treats as equal keep the source map's
        // iteration order.
        Collections.sort(list, cmp);
        // LinkedHashMap keeps insertion order, so the returned map iterates in sorted order.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static <T> T random(List<T> list) {
        // Returns null for a null or empty list, and also if picking an index or reading it
        // throws.
        if (isEmpty(list)) {
            return null;
        }
        try {
            int res = Utils.random(0, list.size() - 1);
            return list.get(res);
        } catch (Exception e) {
        }
        return null;
    }
}
