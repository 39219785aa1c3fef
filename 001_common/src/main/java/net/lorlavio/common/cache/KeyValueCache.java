package net.lorlavio.common.cache;

import java.util.Date;

/**
 * Key-value store; each set variant takes an optional expiry, in seconds or as a Date.
 */
public interface KeyValueCache {
    void set(Object k, Object v);

    /**
     * @param expire 过期时间 秒
     */
    void set(Object k, Object v, int expire);

    /**
     * @param expire 过期时间 Date
     */
    void set(Object k, Object v, Date expire);

    void remove(Object k);

    Object get(Object k);
}
