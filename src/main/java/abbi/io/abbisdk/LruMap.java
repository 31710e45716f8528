/*
 * Wraps a HashMap with a FIFO queue of keys to cap how many entries it holds. put moves its key to
 * the queue's tail and, once the map exceeds capacity, evicts the key at the head. Reads and the
 * view methods go straight to the inner map and leave the queue untouched.
 */
package abbi.io.abbisdk;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A simple map with a fixed capacity that removes the key that was least recently put.
 */
public class LruMap implements Map {
    private final int capacity;
    private final Map map = new HashMap();
    /**
     * Keys in put order, oldest at the head; put, remove and clear keep it in step with the inner
     * map's keys.
     */
    private Queue order = new LinkedList();

    public LruMap(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Capacity must be greater than 0");
        }

        this.capacity = capacity;
    }

    @Override
    public void clear() {
        map.clear();
        order.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Set entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return map.equals(o);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set keySet() {
        return map.keySet();
    }

    @Override
    public Object put(Object key, Object value) {
        Object ret = map.put(key, value);

        // Removing before re-adding keeps one queue entry per key, so re-putting an existing key
        // makes it the newest. Example, capacity 2: put a, b, a, c evicts b, not a.
        order.remove(key);
        order.add(key);

        if (map.size() > capacity) {
            Object removedKey = order.poll();
            map.remove(removedKey);
        }

        return ret;
    }

    @Override
    public void putAll(Map map) {
        // The parameter shadows the field, so map here is the argument; each entry goes through
        // put and can evict older keys.
        for (Object key : map.keySet()) {
            put(key, map.get(key));
        }
    }

    @Override
    public Object remove(Object key) {
        order.remove(key);
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection values() {
        return map.values();
    }
}
