/*
 * Keeps values in an in-process two-level map: the outer key is a namespace and the inner key is
 * the caller's key, and each value is wrapped with an optional expiry time. The short set, get and
 * remove overloads all route to the namespaced versions under DEFAULT_NM, and the int overload
 * first turns seconds into an absolute Date. The namespaced methods are static synchronized, so
 * they share one lock on the class. Expired entries are never swept; get drops one only when it is
 * read after its expiry.
 */
package net.lorlavio.common.cache;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service(value = "memoryCacheService")
public class MemoryCache{

    /**
     * Namespace used by every overload that takes no nm; since it is public and non-final,
     * reassigning it changes where those calls read and write.
     */
    public static String DEFAULT_NM = "g";

    /**
     * Map<存储服务名称, Map<存储Key, CacheItem>>
     */
    public static Map<Object, HashMap<Object,CacheItem>> storage = new HashMap<>();

    public static void set(Object k, Object v){
        set(k,v,(Date)null);
    }

    /**
     * @param expire 过期时间 秒
     */
    public static void set(Object k, Object v, int expire){
        // A zero or negative expire leaves the date null, which get treats as never expiring;
        // expire 30 set at 12:00:00 gives an expiry of 12:00:30.
        Date expireDate = null;
        if(expire > 0){
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            calendar.add(Calendar.SECOND,expire);
            expireDate = calendar.getTime();
        }
        set(k,v,expireDate);
    }

    /**
     * @param expire 过期时间 Date
     */
    public static void set(Object k, Object v, Date expire){
        set(DEFAULT_NM,k,v,expire);
    }

    /**
     * @param expire 过期时间
     */
    synchronized public static void set(Object nm, Object k, Object v, Date expire){
        CacheItem item = new CacheItem(v,expire);
        HashMap<Object,CacheItem> items = storage.get(nm);
        // The inner map for a namespace is created on its first set; setting an existing key
        // replaces the earlier item together with its expiry.
        if(items == null){
            items = new HashMap<>();
            storage.put(nm,items);
        }
        items.put(k,item);
    }

    public static void remove(Object k){
        remove(DEFAULT_NM,k);
    }

    synchronized public static void remove(Object nm, Object k){
        HashMap<Object,CacheItem> items = storage.get(nm);
        if(items != null){
            items.remove(k);
        }
    }

    public static Object get(Object k){
        return get(DEFAULT_NM,k);
    }

    synchronized public static Object get(Object nm, Object k){
        HashMap<Object,CacheItem> items = storage.get(nm);
        if(items != null){
            CacheItem item = items.get(k);
            if(item != null){
                // An item is returned only while its expiry lies strictly after now; at or past it
                // the entry is removed (re-entering the same class lock) and null is returned,
                // which is also the result for a missing key or a stored null value.
                if(item.getExpireDate() == null || item.getExpireDate().after(new Date())){
                    return item.getData();
                }else{
                    remove(nm,k);
                }
            }
        }
        return null;
    }

    public static class CacheItem{
        private Object data;
        private Date expireDate;

        public CacheItem(Object data, Date expireDate){
            this.data = data;
            this.expireDate = expireDate;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Date getExpireDate() {
            return expireDate;
        }

        public void setExpireDate(Date expireDate) {
            this.expireDate = expireDate;
        }
    }
}
