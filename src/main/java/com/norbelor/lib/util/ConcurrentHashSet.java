/*
 * Set backed by the keys of a ConcurrentHashMap, each stored with the marker Boolean.TRUE, so it
 * inherits that map's thread safety, its rejection of null elements and its weakly consistent
 * iteration. addIfAbsent uses the map's atomic putIfAbsent.
 */
package com.norbelor.lib.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> {
    private final ConcurrentMap<E, Boolean> mMap;

    public ConcurrentHashSet() {
        mMap = new ConcurrentHashMap<E, Boolean>();
    }

    public ConcurrentHashSet(int size) {
        mMap = new ConcurrentHashMap<E, Boolean>(size);
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public Iterator<E> iterator() {
        return mMap.keySet().iterator();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public boolean add(E e) {
        // put returns the previous value, so this is true only when the element was not already
        // present.
        return mMap.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return mMap.containsKey(o);
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public boolean remove(Object o) {
        // Every stored value is Boolean.TRUE, so the reference comparison is true exactly when the
        // element was present and removed.
        return mMap.remove(o) == Boolean.TRUE;
    }

    public boolean addIfAbsent(E e) {
        Boolean val = mMap.putIfAbsent(e, Boolean.TRUE);
        return val == null;
    }
}
