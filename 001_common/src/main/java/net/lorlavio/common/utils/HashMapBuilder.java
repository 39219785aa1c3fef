/*
 * Chains put calls into a HashMap and returns it from build.
 */
package net.lorlavio.common.utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;

public class HashMapBuilder<K, V> {

    private HashMap<K, V> data;

    {
        data = new HashMap<>();
    }

    public HashMapBuilder() {
    }

    public HashMapBuilder put(K k, V v) {
        // A null key or value is dropped silently, and any existing entry for that key stays.
        if (Objects.isNull(k) || Objects.isNull(v)) {
            return this;
        }
        data.put(k, v);
        return this;
    }

    /**
     * The builder's own map is returned, so later put calls change a map already built.
     */
    public HashMap<K, V> build() {
        return data;
    }

    public static <K, V> HashMapBuilder custom(Type keyType, Type valueType) {
        return new HashMapBuilder<>();
    }
}
