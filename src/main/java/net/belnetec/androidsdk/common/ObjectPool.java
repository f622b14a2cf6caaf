/*
 * Pools reusable objects whose creation a subclass defines. acquire hands out an idle object that
 * passes validate, expiring and dropping each idle one that fails on the way, or creates a new one
 * if none is left. Both tables map each object to the time it last moved between them.
 */
package net.belnetec.androidsdk.common;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ObjectPool<T> {
	private Hashtable<T, Long> _locked;
	private Hashtable<T, Long> _unlocked;

	public ObjectPool()
	{
		_locked = new Hashtable<T, Long>();
		_unlocked = new Hashtable<T, Long>();
	}

	protected abstract T create();

	protected boolean validate(final T object)
	{
		return true;
	}

	protected void expire(final T object)
	{
	}

	public synchronized T acquire()
	{
		final long now = System.currentTimeMillis();
		T t;

		if(_unlocked.size() > 0) {
			Enumeration<T> e = _unlocked.keys();
			while(e.hasMoreElements()) {
				t = e.nextElement();
				if (validate(t)) {
					_unlocked.remove(t);
					_locked.put(t, now);
					return t;
				}
				else {
					_unlocked.remove(t);
					expire(t);
				}
			}
		}

		// no valid objects available, create a new one
		t = create();
		_locked.put(t, now);
		return t;
	}

	/**
	 * Release does not check that the object came from this pool; an unknown object simply joins
	 * the idle table.
	 */
	public synchronized void release(final T t)
	{
		_locked.remove(t);
		_unlocked.put(t, System.currentTimeMillis());
	}
}
