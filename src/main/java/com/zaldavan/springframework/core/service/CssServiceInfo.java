/*
 * Describes one method marked with @LocalService: its resolved service name, memo, the Method
 * itself, its declaring class and whether it is static. All fields are final and are set once by
 * the constructor. Equality uses the service name and the declaring class.
 */
package com.zaldavan.springframework.core.service;

import com.zaldavan.springframework.core.service.annotation.LocalService;
import com.zaldavan.springframework.utils.CssCommonUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class CssServiceInfo {

	public final String serviceName;

	public final String memo;

	public final Method method;

	public final Class<?> serviceClass;

	public final boolean isStaticMethod;

	@Override
	public String toString() {
		return String.format("{serviceName: %s, serviceClass: %s}", this.serviceName, this.serviceClass.getName());
	}

	public CssServiceInfo(final Method method) {
		LocalService localService = method.getAnnotation(LocalService.class);
		if (CssCommonUtils.isNullOrTrimEmpty(localService.name())) {
			this.serviceName = method.getName();
		} else {
			this.serviceName = localService.name().trim();
		}
		this.memo = localService.memo();
		this.method = method;
		this.serviceClass = method.getDeclaringClass();
		this.isStaticMethod = Modifier.isStatic(method.getModifiers());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CssServiceInfo) {
			CssServiceInfo info = (CssServiceInfo) obj;
			// Two infos with the same name but different declaring classes are unequal.
			return info.serviceName.equals(this.serviceName) && info.serviceClass.equals(this.serviceClass);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashing by name alone is consistent with equals, because equal infos always share a
		// name.
		return serviceName.hashCode();
	}
}
