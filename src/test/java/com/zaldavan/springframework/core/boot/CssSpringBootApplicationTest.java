/*
 * Boots the whole application on a random port and checks that every `AbsCssComponent` bean
 * reports started. It also checks the runtime info holder: application name and an instance id of
 * name, local IP and port.
 */
package com.zaldavan.springframework.core.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.utils.CssSystemUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class CssSpringBootApplicationTest {

	@Test
	void startsWithEveryComponentAndRuntimeInfo() {
		try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(CssSpringBootApplication.class)
				.run("--server.port=0", "--spring.application.name=boot-test")) {
			Map<String, AbsCssComponent> components = ctx.getBeansOfType(AbsCssComponent.class);
			assertFalse(components.isEmpty());
			components.forEach((name, c) -> assertTrue(c.isStarted(), name));
			CssEnvInfo info = CssEnvInfoHolder.get();
			assertEquals("boot-test", info.getApplicationName());
			assertEquals("boot-test:" + CssSystemUtils.getLocalIp() + ":0", info.getInstanceId());
			assertFalse(info.isRunInJar());
		}
	}
}
