/*
 * Supplies one instance and one static local service, declared with padded and blank names, for
 * the service component test.
 */
package com.zaldavan.springframework.core.service;

import com.zaldavan.springframework.core.service.annotation.LocalService;
import com.zaldavan.springframework.core.service.annotation.ServiceContainer;

import org.springframework.beans.factory.annotation.Value;

/** Found by the scanner in the test classes directory. */
@ServiceContainer
public class TestLocalServices {

	/**
	 * Filled in by Spring, so echo gives the app name only on the bean taken from the context.
	 */
	@Value("${spring.application.name}")
	private String app;

	@LocalService(name = " svc-echo ")
	public String echo(String text) {
		return app + ":" + text;
	}

	@LocalService(name = " ")
	public static int svcTwice(int n) {
		return 2 * n;
	}
}
