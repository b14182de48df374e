/*
 * Opens a jar file as a Spring Boot archive, and returns its nested archives as a List instead of
 * the inherited iterator.
 */
package com.zaldavan.springframework.core.scanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.loader.archive.Archive;
import org.springframework.boot.loader.archive.JarFileArchive;

/**
 * Spring Boot可执行jar包的归档，按条件列出内嵌的归档(BOOT-INF/classes目录与BOOT-INF/lib下的jar包)
 */
public class CssJarFileArchive extends JarFileArchive {

    public CssJarFileArchive(File file) throws IOException {
        super(file);
    }

    @Override
    public List<Archive> getNestedArchives(EntryFilter filter) throws IOException {
        List<Archive> archives = new ArrayList<>();
        // A null search filter leaves every entry to be tested against filter alone; the iterator
        // is drained in order into the list.
        getNestedArchives(null, filter).forEachRemaining(archives::add);
        return archives;
    }
}
