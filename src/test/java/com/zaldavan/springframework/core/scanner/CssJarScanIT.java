/*
 * Launches the built application as a separate Java process against the shared Redis server. It
 * then sends one cluster event and passes only when the process log shows the scanned processor
 * handled it.
 */
package com.zaldavan.springframework.core.scanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterRedisImplWrapper;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;

/**
 * The repackaged jar started with java -jar: the scanner reads BOOT-INF/classes through
 * CssJarFileArchive and registers the framework's own @CssClusterEventProcessor beans.
 */
class CssJarScanIT {

	@Test
	void jarModeScannerRegistersClusterEventProcessors() throws Exception {
		// Takes the first file in target whose name matches css-*.jar, so the jar must be built
		// before this test runs.
		File jar = new File("target").listFiles((d, n) -> n.matches("css-.+\\.jar"))[0];
		Path log = Files.createTempFile("jar-it", ".log");
		TestServers.Server redis = TestServers.redis();
		// Uses the running JVM's own java command when the platform reports it, and plain java
		// otherwise.
		String java = ProcessHandle.current().info().command().orElse("java");
		// All output, errors included, goes to a temp file that await rereads.
		Process app = new ProcessBuilder(java, "-jar", jar.getPath(), "--server.port=" + TestServers.freePort(),
				"--spring.application.name=jar-it", "--css.redis.main.url=" + redis.url(), "--css.cluster.redis=main")
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try (JedisPool pool = new JedisPool("127.0.0.1", redis.port)) {
			assertTrue(await(log, "Cluster Component Started"), "the jar did not start");
			// The event is sent only after the startup line appears. Its data names P_JAR, which
			// the processor's log line must contain.
			CssClusterRedisImplWrapper.sendEvent(new CssRedisClient(pool), "jar-it", null, "it", "css_cache_refresh_redis", null,
					"{\"type\":\"jar\",\"data\":[\"P_JAR\"]}");
			assertTrue(await(log, "刷新DMCS缓存池[P_JAR]"), "the scanned processor got no event");
		} finally {
			app.destroy();
			app.waitFor(30, TimeUnit.SECONDS);
		}
	}

	private static boolean await(Path log, String text) throws Exception {
		// Rereads the whole log every 200 ms for up to 120 s and returns false on timeout, so the
		// caller's message names the stage that failed.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); System.nanoTime() < end; Thread.sleep(200)) {
			if (new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
		}
		return false;
	}
}
