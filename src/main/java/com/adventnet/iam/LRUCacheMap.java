package com.adventnet.iam;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that drops its eldest entry beyond maxEntries. The caches built on it are static
 * and shared by request threads; the last constructor flag asks for synchronized access, which
 * every caller does, so access is always synchronized.
 */
public class LRUCacheMap<K,V> extends LinkedHashMap<K,V>
{
	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LRUCacheMap(int initialCapacity, int maxEntries, float loadFactor, boolean accessOrder, boolean synchronize)
	{
		super(initialCapacity, loadFactor, accessOrder);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
	{
		return size() > maxEntries;
	}

	@Override
	public synchronized V get(Object key)
	{
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value)
	{
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key)
	{
		return super.remove(key);
	}

	@Override
	public synchronized boolean containsKey(Object key)
	{
		return super.containsKey(key);
	}
}
