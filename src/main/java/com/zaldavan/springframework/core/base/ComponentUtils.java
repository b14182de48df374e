/*
 * Copies string key/value settings onto an existing object with Spring Boot's Binder, binding from
 * the root name so each map key addresses a property of the object itself.
 */
package com.zaldavan.springframework.core.base;

import java.util.Map;

import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

/**
 * 
 * @ClassName: ComponentUtils 
 * @Description: 提供一些工具方法
 *
 */
public class ComponentUtils {
	/**
	 * @Title: bindTo 
	 * @Description: 将配置项数据填充到对象中
	 * @param object 表示配置项将要填充到的对象
	 * @param properties 表示Map格式的配置参数内容
	 * @return T 返回与object相同类型的实体对象，可能是同一对象
	 */
	public static <T> T bindTo(T object, Map<String, String> properties) {
		// A null or empty map leaves the object untouched and skips building a binder.
		if (properties == null || properties.isEmpty()) {
			return object;
		}

		ConfigurationPropertySource source = new MapConfigurationPropertySource(properties);
		Binder binder = new Binder(source);

		BindResult<T> bind = binder.bind(ConfigurationPropertyName.EMPTY, Bindable.ofInstance(object));

		// When no key matched any property the result is unbound, so the original instance is
		// returned instead.
		if(bind.isBound()) {
			return bind.get();
		}
		return object;
	}

}
