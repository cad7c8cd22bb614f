/*
 * Static helpers used across the module. They convert between bytes and hex and cut byte arrays
 * into chunks. The map and set helpers return modified copies and leave their inputs unchanged.
 * Reflection helpers find fields by type or methods by argument types, and other helpers convert
 * between datagram bytes and JSON arrays.
 */
package com.example.modulebluetooth.util;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF avoids sign extension, e.g. byte -1 becomes 255 and prints as
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 十六进制字符串转字节数组
     */
    public static byte[] hexToBytes(String str_hex){
        // Pairs of characters are parsed as base-16 numbers, and an odd trailing character is
        // ignored, e.g. "ABC" gives one byte 0xAB. "FF" parses to 255, which `byteValue` turns
        // into -1, and a non-hex pair throws `NumberFormatException`.
        byte[] bytes = new byte[str_hex.length()/2];
        for(int i=0;i<str_hex.length()/2;i++){
            int a = i*2;
            bytes[i] = Integer.valueOf(str_hex.substring(a,a+2),16).byteValue();
        }
        return bytes;
    }
    public static byte[] slice(byte[] source,int offset,int len){
        // An offset at or past the end gives an empty array, and an overlong length is clipped,
        // e.g. length 10, offset 8, len 5 recurses as `slice(8, 2)`.
        if (offset>= source.length) return new byte[0];
        if (offset + len > source.length) return slice(source,offset,source.length - offset);
        byte[] ret = new byte[len];
        System.arraycopy(source,offset ,ret,0, len);
        return ret;
    }
    public static List<byte[]> split(byte[] data,int len){
        List<byte[]> chunks = new LinkedList<>();
        // Only the last chunk can be shorter, e.g. 7 bytes with len 3 give 3, 3 and 1; empty input
        // gives an empty list.
        for(int offset=0;offset<data.length;offset+=len){
            chunks.add(slice(data,offset,len));
        }
        return chunks;
    }

    public static <K, V> Map<K, V> clone(Map<K, V> map) {
        // A null map is treated as empty. The copy is a `HashMap`, so the source's ordering is not
        // kept.
        if (map == null) return new HashMap<>();
        return new HashMap<>(map);
    }

    public static <K, V> Map<K, V> merge(Map<K, V> map, K key, V value) {
        Map<K, V> map2 = clone(map);
        map2.put(key, value);
        return map2;
    }

    public static <K, V> Map<K, V> mergeIfAbsent(Map<K, V> map, K key, V value) {
        // When the key already exists, the same instance is returned rather than a copy.
        if (map.containsKey(key)) return map;
        return merge(map, key, value);
    }

    public static <K, V> Map<K, V> exclude(Map<K, V> map, K key) {
        Map<K, V> map2 = clone(map);
        map2.remove(key);
        return map2;
    }

    public static <T> Set<T> clone(Set<T> set) {
        if (set == null) return new LinkedHashSet<>();
        return new LinkedHashSet<>(set);
    }
    public static <T> Set<T> merge(Set<T> set, T value) {
        Set<T> set2 = clone(set);
        set2.add(value);
        return set2;
    }
    public static <T> Set<T> merge(Set<T> set, T value, int maxLen) {
        Set<T> set2 = merge(set,value);
        // Because the copy is a `LinkedHashSet`, the oldest element is dropped, e.g. {a,b,c} with
        // maxLen 3 plus d gives {b,c,d}. Adding an existing value does not grow the set.
        if (set2.size() > maxLen){
            Iterator<T> iterator = set2.iterator();
            iterator.next();
            iterator.remove();
        }
        return set2;
    }
    public static <T> Set<T> exclude(Set<T> set, T value) {
        Set<T> set2 = Utils.clone(set);
        set2.remove(value);
        return set2;
    }

    public static <T> T getFieldByType(Object owner,Class<T> clazz){
        return getFieldByType(owner,owner.getClass(),clazz);
    }
    public static <T> T getFieldByType(Object owner,Class<?> startClazz, Class<T> clazz){
        // The search walks up the superclass chain until null, so it returns the first field whose
        // declared type equals `clazz` exactly, or null. A field that cannot be read is skipped.
        if (startClazz == null) return null;
        Field[] fields = startClazz.getDeclaredFields();
        for (Field field: fields){
            if (field.getType()!=clazz) continue;
            try {
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return getFieldByType(owner, startClazz.getSuperclass() ,clazz);
    }

    public static <T> T invoke(Object instance,String funcName,Object... args) throws Exception {
        Method m = findMethod(instance, funcName, args);
        m.setAccessible(true);

        return (T) m.invoke(instance, args);
    }
    private static Method findMethod(Object instance, String funcName, Object[] args){
        // Only methods declared on the runtime class are searched, not inherited ones, and the
        // first whose name and argument types match is used.
        Method[] ms = instance.getClass().getDeclaredMethods();
        for (Method m:ms)
            if (m.getName().equals(funcName) && Utils.isMatchParameterType(m.getParameterTypes(),args) ) return m;
        return null;
    }
    private static boolean isMatchParameterType(Class<?>[] paramsType, Object[] args){
        if (paramsType.length != args.length) return false;
        for ( int i = 0; i < args.length; i++ ) {
            // Arguments must be instances of the parameter types, so a null argument never
            // matches.
            if (!paramsType[i].isInstance(args[i])) return false;
        }
        return true;
    }

    public static void sleep(long ms){
        try {
            // An interrupt ends the sleep early and is kept in the thread's interrupted status.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public static <T> T first(Collection<T> collection){
        // Returns null for an empty collection, otherwise the first element in the collection's
        // iteration order.
        return collection.isEmpty() ? null : collection.iterator().next();
    }

    public static <K,V> Map<K,V> filter(Map<K,V> source, BiPredicate<K,V> predicate){
        Map<K,V> filtered = new HashMap<>();
        source.forEach((key,value)->{
            if (predicate.test(key, value)) filtered.put(key, value);
        });
        return filtered;
    }
    public static <K,V,VV> Map<K,VV> map(Map<K,V> source, BiFunction<K,V,VV> mapper){
        Map<K,VV> mapped = new HashMap<>();
        source.forEach((key,value)->{
            mapped.put(key,mapper.apply(key, value));
        });
        return mapped;
    }

    public static <T> Set<T> peek(Set<T> source, int count){
        // A set smaller than `count` is returned as the same instance; otherwise a new ordered set
        // holds the first `count` elements.
        return source.size() < count ? source : source.stream().limit(count).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    public static <T> Set<T> drop(Set<T> source, int count) {
        // With fewer than `count` elements the result is an immutable empty set; e.g. 5 elements
        // with count 2 leave the last 3.
        return source.size() < count ? Collections.emptySet() : source.stream().skip(count).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static void close(Closeable closeable){
        if (closeable == null) return;
        try {
            // Close failures are printed, not thrown.
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T,R> List<R> map(T[] source, Function<? super T,? extends R> mapper){
        List<R> result = new LinkedList<>();
        for (T t:source)
            result.add(mapper.apply(t));
        return result;
    }

    public static byte[] read(InputStream is,int len) throws IOException {
        if (is == null) return null;
        // Returns null instead of blocking when fewer than `len` bytes are reported available.
        if (is.available() < len) return null;
        byte[] data = new byte[len];
        new DataInputStream(is).readFully(data);
        return data;
    }

    public static JSONArray toJsonArray(DatagramPacket packet) {
        JSONArray data = new JSONArray();
        int len = packet.getLength();
        byte[] buf = packet.getData();
        // Only the received length is copied, and values are signed, from -128 to 127.
        for (int i=0; i<len; i++){
            data.put(buf[i]);
        }
        return data;
    }

    public static byte[] toByteArray(JSONArray data){
        int len = data.length();
        byte[] out = new byte[len];
        for (int i=0; i<len; i++){
            try {
                // Values keep only their low 8 bits, e.g. 255 becomes -1, and an entry that is not
                // an integer leaves 0 in its slot.
                out[i] = (byte) data.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

}
