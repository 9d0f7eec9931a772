/*
 * Interns objects. A caller looks up a probe with get and, on null, stores its own object with
 * add, so later equal probes share the first stored instance. Lookup relies on the objects' equals
 * and hashCode, and all access is synchronized on the cache.
 */
package com.selnotia.util;

import java.util.HashMap;

/**
 * A cache of shared objects looked up by an equal probe: {@link #get(Object)} returns the stored
 * object that the probe equals, so that one object is kept for each value. It belongs to the
 * session of its locking context.
 */
public class ObjectCache
{
	private final LockingContext context;
	/**
	 * Each object is its own key, so get hands back the stored instance rather than the probe.
	 */
	private final HashMap<Object, Object> entries = new HashMap<Object, Object>();

	public ObjectCache(LockingContext context)
	{
		this.context = context;
	}

	public LockingContext getContext()
	{
		return context;
	}

	/** The stored object that <code>probe</code> equals, or null. */
	public synchronized Object get(Object probe)
	{
		return entries.get(probe);
	}

	/** Stores the object; an equal one stored before is replaced. */
	public synchronized void add(Object value)
	{
		entries.put(value, value);
	}

	public synchronized int size()
	{
		return entries.size();
	}

	public synchronized void clear()
	{
		entries.clear();
	}
}
