/*
 * Decides whether listFiles includes a given file.
 */
package com.zaldavan.springframework.core.storesystem.base;

public interface IFileFilter {

	public boolean accept(IFile file);
}
