/*
 * Wraps a HashMap or LinkedHashMap so that one value can be stored and found under several key
 * parts at once. Every key passes through createKeyObject: an array is unpacked, a single element
 * stands for itself, and two or more elements become a CssHashKey, so put, get, remove and
 * containsKey agree on the stored form. A flag set by lock() makes the mutating methods,
 * view-iterator removal and Entry.setValue throw IllegalStateException until unLock(). After
 * synchronizedMap() installs a read-write lock, reads take the read lock and writes take the write
 * lock; before that call no locking happens.
 */
package com.zaldavan.springframework.core.common.map;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CssMultiKeyMap<T> implements Map<Object, T>,Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds normalised keys: plain objects, null for an empty key array, or CssHashKey for keys
     * with two or more parts.
     */
    Map<Object, Object> inner;
	private transient EntrySet entrySet;
    /**
     * Set by lock(), cleared by unLock(), and checked by testLock() before each change.
     */
    private boolean lock = false;
    /**
     * Null until synchronizedMap() is called; each guarded method tests it to decide whether to
     * take a lock at all.
     */
    private ReadWriteLock rwlock;
	
	public CssMultiKeyMap()
	{
		inner = new HashMap<Object, Object>();
	}
	
	public CssMultiKeyMap(int initialCapacity)
	{
		inner = new HashMap<Object, Object>(initialCapacity);
	}
	
	public CssMultiKeyMap(int initialCapacity, float loadFactor)
	{
		inner = new HashMap<Object, Object>(initialCapacity,loadFactor);
	}
    
	public CssMultiKeyMap(int initialCapacity,float loadFactor,boolean keepOrder)
	{
		// LinkedHashMap makes the views iterate in insertion order.
		inner = new LinkedHashMap<Object, Object>(initialCapacity,loadFactor);
	}
	
	public CssMultiKeyMap(Map<? extends Object, ? extends T> m)
	{
		// Keys copied from m pass through createKeyObject, as put does.
		inner = new HashMap<Object, Object>();
		innerPutAll(m);
	}
	
	private Object createKeyObject(Object key)
	{
	    // Any array, primitive or not, is copied element by element into an Object[] (primitives
	    // boxed) and passed to the Object[] overload; e.g. int[]{1,2} becomes CssHashKey(1, 2).
	    if(key!=null && key.getClass().isArray())
        {
            int len = Array.getLength(key);
            Object[] keys = new Object[len];
            for(int i=0; i<len; i++)
            {
                keys[i] = Array.get(key, i);
            }
            
            return createKeyObject(keys);
        }
	    return key;
	}
	
	private Object createKeyObject(Object[] keys)
	{
	    Object internalKey = null;
        // Null or empty arrays map to the null key, and one element stands for itself, so put(new
        // Object[]{"a"}, v) and put("a", v) share one entry.
        if(keys==null || keys.length==0)
        {
            internalKey = null;
        }
        else if(keys.length==1)
        {
            internalKey = keys[0];
        }
        else if(keys.length>1)
        {
            internalKey = new CssHashKey(keys);
        }
        return internalKey;
	}
	
	public T put(Object[] keys,T value)
	{
	    // The normalised key is normalised again by put(Object), so a one-element array holding an
	    // array is unpacked twice: {int[]{1,2}} ends up as CssHashKey(1, 2).
	    return put(createKeyObject(keys),value);
	}
	
	@SuppressWarnings("unchecked")
	public T put(Object key,T value)
	{
	    // Checked before the write lock is requested, so a locked map rejects the change without
	    // waiting for readers.
	    testLock();
	    
        Object old = null;
        key = createKeyObject(key);
        
        if(this.rwlock==null)
        {
            old = inner.put(key,value);
        }
        else
        {
            try
            {
                this.rwlock.writeLock().lock();
                old = inner.put(key,value);
            }
            finally
            {
                this.rwlock.writeLock().unlock();
            }
        }
        // The previous value stored under the normalised key, or null if there was none.
        return (T) old;
	}
	
	public void putAll(Map<? extends Object, ? extends T> m)
	{
	    testLock();
        
	    if(this.rwlock==null)
        {
            innerPutAll(m);
        }
        else
        {
            try
            {
                this.rwlock.writeLock().lock();
                innerPutAll(m);
            }
            finally
            {
                this.rwlock.writeLock().unlock();
            }
        }
	}
	
	void innerPutAll(Map<? extends Object, ? extends T> m)
	{
	    // Array keys are normalised as put does, so lookups by the same contents find them.
	    m.forEach((k, v) -> inner.put(createKeyObject(k), v));
	}
	
	public T get(Object... keys)
	{
	    // Varargs parts are normalised like put(Object[]), so get("a", 1) finds the value stored
	    // by put(new Object[]{"a", 1}, v).
	    return get(createKeyObject(keys));
	}
	
	@SuppressWarnings("unchecked")
	public T get(Object key)
	{
	    Object value = null;
	    // Callers passing an array through the Map interface get the same unpacking, so get(new
	    // int[]{1,2}) matches get(1, 2).
	    key = createKeyObject(key);
	    
	    if(this.rwlock==null)
        {
            value = this.inner.get(key);
        }
        else
        {
            try
            {
                this.rwlock.readLock().lock();
                value = this.inner.get(key);
            }
            finally
            {
                this.rwlock.readLock().unlock();
            }
        }
        
	    return (T)value;
	}
	
	public T remove(Object... keys)
	{
	    // Same normalisation as get, so remove("a", 1) deletes the entry stored by put(new
	    // Object[]{"a", 1}, v).
	    return remove(createKeyObject(keys));
	}
	
	@SuppressWarnings("unchecked")
	public T remove(Object key)
	{
	    testLock();
        
	    Object old = null;
        key = createKeyObject(key);
        if(this.rwlock==null)
        {
            old = inner.remove(key);
        }
        else
        {
            try
            {
                this.rwlock.writeLock().lock();
                old = inner.remove(key);
            }
            finally
            {
                this.rwlock.writeLock().unlock();
            }
        }
        return (T)old;
	}
    
	public void clear()
	{
	    // Throws while locked, like the other mutating methods.
	    testLock();
	    if(this.rwlock==null)
        {
            this.lock = false;
            inner.clear();
        }
        else
        {
            try
            {
                this.rwlock.writeLock().lock();
                this.lock = false;
                inner.clear();
            }
            finally
            {
                this.rwlock.writeLock().unlock();
            }
        }
	}
	
	public boolean containsKey(Object... keys)
	{
	    return containsKey(createKeyObject(keys));
	}
	
	public boolean containsKey(Object key)
	{
	    // Normalised the same way as get, so containsKey and get agree on which keys are present.
	    key = createKeyObject(key);
	    if(this.rwlock==null)
        {
            return inner.containsKey(key);
        }
        else
        {
            
            try
            {
                this.rwlock.readLock().lock();
                return inner.containsKey(key);
            }
            finally
            {
                this.rwlock.readLock().unlock();
            }
        }
	}
	
	public boolean containsValue(Object value)
	{
	    // Values are stored as given, so no normalisation is needed; the linear scan runs under
	    // the read lock once synchronizedMap() was called.
	    if(this.rwlock==null)
        {
            return inner.containsValue(value);
        }
        else
        {
            
            try
            {
                this.rwlock.readLock().lock();
                return inner.containsValue(value);
            }
            finally
            {
                this.rwlock.readLock().unlock();
            }
        }
	}
	
	public Set<Object> keySet()
	{
	    return new AbstractSet<Object>()
        {
	        public Iterator<Object> iterator() 
	        {
	            return new Iterator<Object>()
                {
	                // Walks the inner key set directly, so keys with two or more parts come back
	                // as CssHashKey objects whose keys() returns the parts.
	                private final Iterator<Object> itr = inner.keySet().iterator();
	                
	                private Object current;

                    public boolean hasNext() {
                        return itr.hasNext();
                    }

                    @SuppressWarnings("unchecked")
                    public T next() {
                        current = itr.next();
                        return (T)current;
                    }
                    
                    public void remove()
                    {
                        // Removal through the key view obeys lock() and, after synchronizedMap(),
                        // takes the write lock.
                        testLock();
                        iteratorRemove(itr);
                    }
                };
	        }
	        public int size()
	        {
	            return CssMultiKeyMap.this.size();
	        }
	    };
	}
	
	public Collection<T> values()
	{
	    // A live view over the inner values; iterator removal deletes the whole mapping from the
	    // inner map.
	    return new AbstractCollection<T>()
	    {
            public Iterator<T> iterator()
            {
                return new Iterator<T>()
                {
                    private final Iterator<Object> itr = inner.values().iterator(); 
                    
                    public boolean hasNext()
                    {
                        return itr.hasNext();
                    }

                    @SuppressWarnings("unchecked")
                    public T next()
                    {
                        return (T)itr.next();
                    }

                    public void remove()
                    {
                        testLock();
                        iteratorRemove(itr);
                    }
                
                };
            }

            public int size()
            {
                return CssMultiKeyMap.this.size();
            }
        };
	}
	
	public boolean isEmpty()
	{
	    return this.inner.isEmpty();
	}

	public int size()
	{
	    return this.inner.size();
	}
	
	public int hashCode()
	{
	    // Delegates to the inner map, so the hash is built from the stored normalised keys.
	    return this.inner.hashCode();
	}
	
	public boolean equals(Object obj)
	{
	    if(this.rwlock==null)
        {
            // True when obj is a Map holding the same mappings as the inner map, with keys
            // compared in their normalised form.
            return this.inner.equals(obj);
        }
        else
        {
            
            try
            {
                this.rwlock.readLock().lock();
                return this.inner.equals(obj);
            }
            finally
            {
                this.rwlock.readLock().unlock();
            }
        }
	}
	
	public String toString()
	{
	    if(this.rwlock==null)
        {
            return this.inner.toString();
        }
	    else
        {
            try
            {
                this.rwlock.readLock().lock();
                return this.inner.toString();
            }
            finally
            {
                this.rwlock.readLock().unlock();
            }
        }
	}
    
    public Set<Map.Entry<Object, T>> entrySet()
    {
        // The entry view is created once and cached; the field is transient, so after
        // deserialization it is rebuilt on first use.
        return (this.entrySet!=null)?this.entrySet:(this.entrySet=new EntrySet()); 
    }
    
    /**
     * Wraps an inner entry so values come back typed as T; getKey exposes the stored normalised
     * key, and setValue writes through to the inner map after the lock-flag check.
     */
    final class Entry implements Map.Entry<Object, T>
    {
        private final Map.Entry<Object, Object> entry;
        
        Entry(Map.Entry<Object, Object> entry)
        {
            this.entry = entry;
        }
        
        public Object getKey()
        {
            return this.entry.getKey();
        }
        
        @SuppressWarnings("unchecked")
        public T getValue()
        {
            return (T)this.entry.getValue();
        }
        
        Object getDescKey() 
        {
            return this.entry.getKey();
        }

        Object getDescValue() 
        {
            return this.entry.getValue();
        }
        
        @SuppressWarnings("unchecked")
        public T setValue(T value)
        {
            testLock();
            // Returns the previous value, as Map.Entry.setValue does.
            return (T)this.entry.setValue(value);
        }
        
        public int hashCode()
        {
            // The wrapped entry's hash, key hash XOR value hash under the Map.Entry contract,
            // which fits the key-and-value equality below.
            return this.entry.hashCode() ;
        }

        @SuppressWarnings("unchecked")
        public boolean equals(Object obj)
        {
            if(!(obj instanceof Map.Entry))
            {
                return false;
            }
            
            Map.Entry<Object, T> e = (Map.Entry<Object, T>)obj;
            Object k1 = getKey();
            Object k2 = e.getKey();
            // Keys and values are compared null-safely, so entries from any Map implementation
            // with equal key and value are equal.
            if(k1==k2 || (k1!=null && k1.equals(k2)))
            {
                Object v1 = getValue();
                Object v2 = e.getValue();
                return v1==v2 || (v1!=null && v1.equals(v2)) ;
            }
            return false;
        }
        
        public String toString()
        {
            return getKey()+"="+getValue();
        }
    }
    
    final class EntrySet extends AbstractSet<Map.Entry<Object, T>>
    {
        public Iterator<Map.Entry<Object, T>> iterator() 
        {
            return new EntryIterator();
        }

        @Override
        public int size()
        {
            return CssMultiKeyMap.this.size();
        }
    }
    
    private final class EntryIterator implements Iterator<Map.Entry<Object, T>>
    {
        /**
         * Iterates the inner entries; each next() wraps a fresh Entry, so the same mapping yields
         * different Entry objects across iterations.
         */
        private final Iterator<Map.Entry<Object, Object>> itr = CssMultiKeyMap.this.inner.entrySet().iterator();
        
        public boolean hasNext()
        {
            return itr.hasNext();
        }

        public Map.Entry<Object, T> next()
        {
            return new Entry(itr.next());
        }

        public void remove()
        {
            testLock();
            iteratorRemove(itr);
        }
    }
    
    /**
     * 锁定map对象。锁定后不允许修改map。
     */
    public final synchronized void lock()
    {
        // Only the flag changes: reads go on as before, while writes throw IllegalStateException
        // from testLock until unLock().
        this.lock = true;
    }
    
    /**
     * 解锁锁定。
     */
    public final synchronized void unLock()
    {
        this.lock = false;
    }
    
    /**
     * 获取当前map对象是否锁定。
     * @return 如果map对象被锁定，则返回true，否则返回false。
     */
    public final boolean isLocked()
    {
        return this.lock;
    }
    
    /*
     * Removal through a view's iterator, under the write lock once synchronizedMap() was called.
     */
    private void iteratorRemove(Iterator<?> itr)
    {
        if(this.rwlock==null)
        {
            // With no read-write lock installed, removal goes straight to the inner iterator.
            itr.remove();
        }
        else
        {
            try
            {
                this.rwlock.writeLock().lock();
                itr.remove();
            }
            finally
            {
                this.rwlock.writeLock().unlock();
            }
        }
    }
    
    private void testLock()
    {
        if(isLocked())
        {
            // Raised by every write path, including view removals and Entry.setValue, so callers
            // see the same exception wherever they modify the map.
            throw new IllegalStateException("Map对象已被锁定，不允许修改");
        }
    }
    
    /**
     * 同步Map对象，采用读写锁实现。当产生并发操作时，应同步Map对象避免线程并发读/写影响。
     * 
     * @return 返回当前Map对象。
     */
    public synchronized CssMultiKeyMap<T> synchronizedMap()
    {
        // Each call installs a fresh ReentrantReadWriteLock, which guards only calls that start
        // after it is set.
        this.rwlock = new ReentrantReadWriteLock();
        return this;
    }
}
