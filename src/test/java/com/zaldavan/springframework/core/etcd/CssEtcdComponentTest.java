/*
 * Starts the application with one etcd client named e1 and checks it against a live etcd server.
 * It also checks that startup fails with a message naming that client when nothing listens at the
 * given address.
 */
package com.zaldavan.springframework.core.etcd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class CssEtcdComponentTest {

	private static ConfigurableApplicationContext run(String url) {
		return new SpringApplicationBuilder(CssSpringBootApplication.class).run("--server.port=0",
				"--spring.application.name=etcd-test", "--css.etcd.e1.url=" + url);
	}

	@Test
	void namedClientWorksAgainstEtcd() throws Exception {
		// try-with-resources closes the context and its etcd client after the test.
		try (ConfigurableApplicationContext ctx = run(TestServers.etcd().url())) {
			CssEtcdComponent etcd = ctx.getBean(CssEtcdComponent.class);
			Client client = etcd.getClient("e1");
			ByteSequence key = ByteSequence.from("etcd-test-key", StandardCharsets.UTF_8);
			client.getKVClient().put(key, ByteSequence.from("v", StandardCharsets.UTF_8)).get(5, TimeUnit.SECONDS);
			assertEquals("v", client.getKVClient().get(key).get(5, TimeUnit.SECONDS).getKvs().get(0).getValue().toString(StandardCharsets.UTF_8));
			// A name with no configured client gives null rather than an exception.
			assertNull(etcd.getClient("unknown"));
		}
	}

	@Test
	void startFailsWhenEtcdIsUnreachable() {
		// Nothing listens on a free port, so creating client e1 fails and the context does not
		// start. close runs only if startup somehow succeeds.
		Exception e = assertThrows(Exception.class, () -> run("127.0.0.1:" + TestServers.freePort()).close());
		Throwable t = e;
		// The cause chain is walked to find the initialization message for e1, because the startup
		// error wraps it. String.valueOf keeps null messages from throwing.
		while (t != null && !String.valueOf(t.getMessage()).contains("初始化etcd[e1]连接时出错")) {
			t = t.getCause();
		}
		assertNotNull(t, e.toString());
	}
}
