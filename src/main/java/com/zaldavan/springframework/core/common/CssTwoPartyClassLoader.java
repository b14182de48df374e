/*
 * A named URLClassLoader that keeps the standard parent-first delegation and only then searches
 * the given jar URLs.
 */
package com.zaldavan.springframework.core.common;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 加载一组jar包的类加载器，先委托父加载器，再从这组jar包中加载
 */
public class CssTwoPartyClassLoader extends URLClassLoader {

	public CssTwoPartyClassLoader(String name, URL[] urls, ClassLoader parent) {
		super(name, urls, parent);
	}
}
