/*
 * Holds the compiled jar and class regexes used by ClassScanner. A null regex makes its check
 * always return false. Both checks use find(), so an unanchored pattern matches anywhere in the
 * name.
 */
package com.zaldavan.springframework.core.scanner;

import java.util.regex.Pattern;

public class ScanFilter {

    private Pattern jarPattern;
    private Pattern classPattern;

    public ScanFilter(String jarRegex, String classRegex) {
        if (jarRegex != null) {
            this.jarPattern = Pattern.compile(jarRegex);
        } else {
            this.jarPattern = null;
        }
        if (classRegex != null) {
            this.classPattern = Pattern.compile(classRegex);
        } else {
            this.classPattern = null;
        }
    }

    public boolean isMatchedJar(String jarName) {
        return jarPattern != null && jarPattern.matcher(jarName).find();
    }

    public boolean isMatchedClass(String className) {
        // 强制过滤class名称中包含$的节点, 即内部类及匿名类
        return classPattern != null && !className.contains("$") && classPattern.matcher(className).find();
    }

}
