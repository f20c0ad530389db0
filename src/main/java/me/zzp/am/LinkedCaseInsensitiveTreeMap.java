/*
 * Keeps two structures in step. The inherited LinkedHashMap stores entries under the first
 * spelling put, and keys maps any spelling to that stored one. put, get, containsKey, remove and
 * clear all translate through keys before touching the entries.
 */
package me.zzp.am;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map whose keys match whatever their case, iterated in the order they were first put. The key
 * first put is kept: putting "ID" where "id" is held replaces the value of "id".
 */
final class LinkedCaseInsensitiveTreeMap<V> extends LinkedHashMap<String, V> {

    /**
     * Every held key, looked up whatever its case.
     */
    private final Map<String, String> keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    @Override
    public V put(String key, V value) {
        // putIfAbsent returns the held spelling, or null when the key is new. For example, with
        // "id" held, put("ID", 2) gets "id" back and overwrites that entry, leaving the iteration
        // order unchanged.
        String held = keys.putIfAbsent(key, key);
        return super.put(held != null ? held : key, value);
    }

    @Override
    public V get(Object key) {
        // Translates to the stored spelling first, so get("ID") finds the entry held as "id".
        return super.get(keys.get(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return keys.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        // Removing from keys yields the stored spelling, which is the one removed from the
        // entries.
        return super.remove(keys.remove(key));
    }

    @Override
    public void clear() {
        keys.clear();
        super.clear();
    }

}
