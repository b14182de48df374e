/*
 * Keeps a static registry of local services, one CssServiceInfo per service name, shared by every
 * instance. Entries go in through addLocalService and are read by name through getLocalService.
 * stop() empties the registry, while start() only logs. The @DependsOn annotation makes Spring
 * create CssScannerComponent before this bean.
 */
package com.zaldavan.springframework.core.service;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.common.CssLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * 服务调用组件，定义本地服务的调用
 */
@Component(CssServiceComponent.NAME)
@DependsOn("CssScannerComponent")
@EnableConfigurationProperties(CssServiceProperties.class)
public class CssServiceComponent extends AbsCssComponent {

	private static final CssLogger log = CssLogger.getLogger(CssServiceComponent.class);

	public static final String NAME = "CssServiceComponent";

	/**
	 * Static and concurrent, so registrations and lookups from any thread see one shared map.
	 */
	private static Map<String, CssServiceInfo> services = new ConcurrentHashMap<>();

	/**
	 * Package-private, so only code in this package can register. For a duplicate name the later
	 * service replaces the earlier one and a warning names both classes.
	 */
	static void addLocalService(CssServiceInfo service) {
		CssServiceInfo previous = services.put(service.serviceName, service);
		if (previous != null) {
			log.warn(String.format("本地服务%s重复，服务类%s将覆盖服务类%s", service.serviceName, service.serviceClass.getSimpleName(), previous.serviceClass.getSimpleName()));
		}
	}

	/**
	 * 获取本地服务
	 */
	public static CssServiceInfo getLocalService(String serviceName) {
		// Returns null when no service was registered under that exact name.
		return services.get(serviceName);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void start() {
		log.info("LocalService Component Started");
	}

	@Override
	public void stop() {
		// Removes every registration, so lookups after stop return null.
		services.clear();
		log.info("LocalService Component Stoped");
	}
}
