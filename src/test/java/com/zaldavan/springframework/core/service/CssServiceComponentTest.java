/*
 * Starts the application with and without the scanner and service switches. It checks which local
 * services get registered from TestLocalServices and that closing the context clears them.
 */
package com.zaldavan.springframework.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.core.boot.CssSpringBootApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class CssServiceComponentTest {

	/**
	 * Adds a random port and the app name first. The app name becomes the prefix of echo's answer.
	 */
	private static ConfigurableApplicationContext start(String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "--server.port=0";
		all[1] = "--spring.application.name=svc-test";
		System.arraycopy(args, 0, all, 2, args.length);
		return new SpringApplicationBuilder(CssSpringBootApplication.class).run(all);
	}

	@Test
	void registersLocalServicesOfScannedContainers() throws Exception {
		ConfigurableApplicationContext ctx = start();
		try {
			// Found under the trimmed name, although it is declared with spaces around it.
			CssServiceInfo echo = CssServiceComponent.getLocalService("svc-echo");
			assertEquals(TestLocalServices.class, echo.serviceClass);
			assertEquals("svc-test:hi", echo.method.invoke(ctx.getBean(echo.serviceClass), "hi"));
			// A blank name leaves the method's own name, and the static method is invoked with a
			// null target.
			CssServiceInfo twice = CssServiceComponent.getLocalService("svcTwice");
			assertTrue(twice.isStaticMethod);
			assertEquals(6, twice.method.invoke(null, 3));
			assertNull(CssServiceComponent.getLocalService("svc-unknown"));
		} finally {
			ctx.close();
		}
		// Lookups are static, so checking after close shows that registrations are removed on
		// shutdown.
		assertNull(CssServiceComponent.getLocalService("svc-echo"));
	}

	@Test
	void switchesTurnRegistrationOff() {
		// Either switch on its own must leave svc-echo unregistered.
		for (String off : new String[] { "--css.scanner.enable=false", "--css.service.enable=false" }) {
			try (ConfigurableApplicationContext ctx = start(off)) {
				assertNull(CssServiceComponent.getLocalService("svc-echo"), off);
			}
		}
	}
}
