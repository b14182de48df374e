/*
 * Combines several key parts into one map key whose hash is computed once in the constructor and
 * whose equality compares the parts position by position. Parts that are arrays, including
 * primitive and nested arrays, are hashed and compared by content rather than identity, so keys
 * built from separate but equal arrays match. CssMultiKeyMap builds one of these whenever a key
 * has two or more parts.
 */
package com.zaldavan.springframework.core.common.map;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * 多key混合hash
 */
public final class CssHashKey implements Serializable
{
    private static final long serialVersionUID = 1L;

	/**
	 * The array given to the constructor, kept as is; equals and toString read it, while the
	 * cached hash reflects its contents at construction time.
	 */
	private final Object[] keys;
    private final int hashCode;
    
    /**
     * 创建key对象
     */
    public CssHashKey(final Object... keys)
    {
        this.keys = keys;
        if(this.keys==null || this.keys.length==0)
        {
            throw new IllegalArgumentException("keys不能为空");
        }
        
        // With one part the key hashes exactly like that part alone, so a null single part throws
        // NullPointerException here.
        if(this.keys.length==1)
        {
            this.hashCode = this.keys[0].hashCode();
        }
        else
        {
            this.hashCode = calcHashCode();
        }
    }
    
    public Object[] keys()
    {
        return this.keys;
    }
    
    /*混合计算hash*/
    private int calcHashCode()
    {
        // Sums the part hashes and skips null parts; e.g. parts ("a", null, 3) give "a".hashCode()
        // + 3. Addition ignores order, so ("a", 3) and (3, "a") share a hash yet are unequal under
        // the positional equals.
        int h = 0;
        for(Object key : this.keys)
        {
            if(key==null) continue;
            h += hashCode(key);
        }
        return h;
    }
    
    /*混合计算obj的hash*/
    private int hashCode(Object obj)
    {
        if(!obj.getClass().isArray())
        {
            return obj.hashCode();
        }
        
        // An array part hashes as the XOR of its non-null elements, recursing into nested arrays;
        // e.g. int[]{1,2} gives 1 ^ 2 = 3 from the boxed Integers.
        int h = 0;
        for(int i=Array.getLength(obj)-1; i>=0; i--)
        {
            Object o = Array.get(obj,i);
            if(o==null) continue;
            h ^= hashCode(o);
        }
        return h;
    }
 
    @Override
    public int hashCode()
    {
        return this.hashCode;
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if(obj==null) return false;
        if(this==obj) return true;
        if(!(obj instanceof CssHashKey)) return false;
        
        CssHashKey dest = (CssHashKey)obj;
        Object[] destKeys = dest.keys;
        if(this.keys.length!=destKeys.length) return false;
        // One part compares with plain equals, matching the single-part hash above.
        if(this.keys.length==1)
        {
            return this.keys[0].equals(destKeys[0]);
        }
        
        for(int i=0; i<this.keys.length; i++)
        {
            if(!equals(this.keys[i],destKeys[i]))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 分别判断a,b是否相等
     */
	private boolean equals(Object a, Object b)
    {
        if(a==b) return true;
        if(a==null && b!=null) return false;
        if(a!=null && b==null) return false;
        
        Class<? extends Object> clazz = a.getClass();
        // Parts of different runtime classes never match, so an int[] part never equals an
        // Integer[] part holding the same numbers.
        if(clazz!=b.getClass()) return false;
        
        if(!clazz.isArray())
        {
            return a.equals(b);
        }
        if(Array.getLength(a)!=Array.getLength(b))
        {
            return false;
        }
        
        // These seven primitive array types use Arrays.equals; object arrays and boolean[] fall
        // through to the recursive element loop below.
        if(clazz==int[].class)
        {
            return Arrays.equals((int[])a, (int[])b);
        }
        else if(clazz==double[].class)
        {
            return Arrays.equals((double[])a, (double[])b);
        }
        else if(clazz==long[].class)
        {
            return Arrays.equals((long[])a, (long[])b);
        }
        else if(clazz==char[].class)
        {
            return Arrays.equals((char[])a, (char[])b);
        }
        else if(clazz==byte[].class)
        {
            return Arrays.equals((byte[])a, (byte[])b);
        }
        else if(clazz==short[].class)
        {
            return Arrays.equals((short[])a, (short[])b);
        }
        else if(clazz==float[].class)
        {
            return Arrays.equals((float[])a, (float[])b);
        }
        
        for(int i=Array.getLength(a)-1; i>=0; i--)
        {
            if(!equals(Array.get(a,i),Array.get(b,i)))
            {
                return false;
            }
        }
        return true;
    }
 
    @Override
    public String toString()
    {
        if(this.keys.length==1)
        {
            return this.keys[0].toString();
        }
        // Parts print as a bracketed comma list with nested arrays expanded, e.g. ("a",
        // int[]{1,2}) prints as [a,[1,2]].
        return toString(this.keys,new StringBuilder()).toString();
    }
    
    /*递归构建keys对象*/
	private StringBuilder toString(Object obj,StringBuilder builder)
    {
        if(obj==null)
        {
            builder.append(obj);
        }
        else if(!obj.getClass().isArray())
        {
            builder.append(obj);
        }
        else
        {
            int length = Array.getLength(obj);
            builder.append("[");
            if(length>0)
            {
                for(int i=0; i<length-1; i++)
                {
                    toString(Array.get(obj,i),builder).append(",");
                }
                toString(Array.get(obj,length-1),builder);
            }
            builder.append("]");
        }
        return builder;
    }
}
