package cn.alletia.nga.shell.util;

import java.util.Map;

public class MapUtils {

    /**
     * @return the value as a long when it is a Number, else 0
     */
    public static long getLong(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }
}
