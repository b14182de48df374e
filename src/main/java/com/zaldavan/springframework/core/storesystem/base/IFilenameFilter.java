/*
 * Decides whether a name under the given directory is listed.
 */
package com.zaldavan.springframework.core.storesystem.base;

public interface IFilenameFilter {

	public boolean accept(IFile file, String filename);
}
