package com.zaldavan.springframework.core.scanner;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * 类处理器标准, 包含两块: 一块是处理器所关注的注解集合,
 * 另一块是处理带有这些注解的类的处理方法
 *
 * 扫描器扫描到带有 getAnnotations() 中任一注解的类时, 会调用 process 对其进行处理
 */
public interface ICssClassProcessor {

    /**
     * Called once per matching class, even if the class carries several of this processor's
     * annotations. Exceptions are caught and logged by the scanner.
     */
    void process(Class<?> cls);

    String getName();

    List<Class<? extends Annotation >> getAnnotations();

}
