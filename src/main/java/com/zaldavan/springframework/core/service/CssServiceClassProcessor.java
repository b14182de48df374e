/*
 * getAnnotations names @ServiceContainer as the annotation this processor handles. process walks a
 * class's own declared methods and registers each @LocalService method with CssServiceComponent as
 * a CssServiceInfo.
 */
package com.zaldavan.springframework.core.service;

import com.zaldavan.springframework.core.scanner.ICssClassProcessor;
import com.zaldavan.springframework.core.service.annotation.LocalService;
import com.zaldavan.springframework.core.service.annotation.ServiceContainer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务容器类处理器：将@ServiceContainer类中声明的@LocalService方法注册为本地服务
 */
public class CssServiceClassProcessor implements ICssClassProcessor {

	@Override
	public void process(Class<?> clazz) {
		// getDeclaredMethods includes private methods but not inherited ones, so @LocalService
		// methods on a superclass are not registered.
		for (Method method : clazz.getDeclaredMethods()) {
			if (method.isAnnotationPresent(LocalService.class)) {
				CssServiceComponent.addLocalService(new CssServiceInfo(method));
			}
		}
	}

	@Override
	public String getName() {
		return "CssServiceClassProcessor";
	}

	@Override
	public List<Class<? extends Annotation>> getAnnotations() {
		// A new list is built on each call, so callers may change the result freely.
		List<Class<? extends Annotation>> list = new ArrayList<>();
		list.add(ServiceContainer.class);
		return list;
	}
}
