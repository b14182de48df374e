/*
 * Starts one shared application with two Redis connections: main on the common test server, and
 * probe on a server launched here that requires a password. Probe's password is configured in
 * encrypted form, with a live-prob-interval of 5. start must run first and stop closes the context
 * before the probe server. In between, the tests drive commands, publish/subscribe and a probe
 * restart through CssRedisClient, and read the component's log through a list appender.
 */
package com.zaldavan.springframework.core.redis;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.core.redis.cmd.CssRedisScanResult;
import com.zaldavan.springframework.core.redis.cmd.CssRedisPubsubCommands.MessageListener;
import com.zaldavan.springframework.utils.CssHexUtils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class CssRedisComponentTest {

	static final String PASSWORD = "s3cret";
	/**
	 * The port is fixed once so that the restarted probe server comes back where the configured
	 * URL points.
	 */
	static int probePort = TestServers.freePort();
	static TestServers.Server probeRedis;
	static ConfigurableApplicationContext ctx;
	static CssRedisComponent redis;
	/**
	 * Collects CssRedisComponent's log events once attached after startup. Tests poll its list for
	 * probe failure and repair messages.
	 */
	static ListAppender<ILoggingEvent> log = new ListAppender<>();

	@BeforeAll
	static void start() throws Exception {
		probeRedis = TestServers.startRedis(probePort, "--requirepass", PASSWORD);
		ctx = new SpringApplicationBuilder(CssSpringBootApplication.class).run("--server.port=0", "--spring.application.name=redis-test",
				"--css.redis.main.url=" + TestServers.redis().url(), "--css.redis.probe.url=" + probeRedis.url(),
				"--css.redis.probe.password=" + encrypt(PASSWORD), "--css.redis.probe.live-prob-interval=5");
		redis = ctx.getBean(CssRedisComponent.class);
		log.start();
		((Logger) LoggerFactory.getLogger(CssRedisComponent.class)).addAppender(log);
	}

	@AfterAll
	static void stop() {
		ctx.close();
		probeRedis.stop();
	}

	/** As an operator encrypts a password for css.redis.*.password (JedisSupport's key literal). */
	static String encrypt(String plain) throws Exception {
		// The key is the first 16 bytes of the SHA-256 digest of the key text, which gives
		// AES-128. ECB with PKCS5 padding and Base64 output yield text the component can read
		// back.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("<PASSWORD_KEY>".getBytes(UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(UTF_8)));
	}

	@Test
	void namedConnectionsRunEachCommandFamily() throws Exception {
		CssRedisClient c = redis.getRedisClient();
		c.del("s", "n", "h", "l", "set1", "set2");
		// strings
		assertEquals("OK", c.set("s", "a"));
		assertEquals(2L, c.append("s", "b"));
		assertEquals("ab", c.getSet("s", "x"));
		assertEquals(0L, c.setNX("s", "y"));
		// mSet takes encoded byte keys and values. mGet returns null for the missing key, keeping
		// its position in the list.
		c.mSet(Map.of(c.encode("m1"), c.encode("1"), c.encode("m2"), c.encode("2")));
		assertEquals(Arrays.asList("1", "2", null), c.mGet("m1", "m2", "none"));
		assertEquals(1L, c.incr("n"));
		assertEquals(0L, c.decr("n"));
		c.set("e", "v", 100);
		assertTrue(c.ttl("e") > 90);
		// keys
		assertEquals(1L, c.persist("e"));
		assertEquals(-1L, c.ttl("e"));
		assertEquals(1L, c.expire("e", 50));
		// exists counts only the existing keys among those given: e and s, but not none.
		assertEquals(2L, c.exists("e", "s", "none"));
		assertEquals(2L, c.del("e", "s"));
		// hashes
		c.hMSet("h", Map.of("f1", "1", "f2", "2", "g", "3"));
		assertEquals("2", c.hGet("h", "f2"));
		Map<String, String> scanned = new HashMap<>();
		CssRedisScanResult<Map.Entry<String, String>> page = null;
		// Pages from cursor 0 until the client reports a complete iteration. The f* match drops
		// field g.
		do {
			page = c.hScan("h", page == null ? "0" : page.getCursor(), "f*", 10);
			page.getResult().forEach(e -> scanned.put(e.getKey(), e.getValue()));
		} while (!page.isCompleteIteration());
		assertEquals(Map.of("f1", "1", "f2", "2"), scanned);
		// lists
		c.rPush("l", "b");
		// true inserts before the pivot and false after it, so the list b becomes a, b, c.
		c.lInsert("l", true, "b", "a");
		c.lInsert("l", false, "b", "c");
		assertEquals(List.of("a", "b", "c"), c.lRange("l", 0, -1));
		// Blocking pops return the list name and the element. On a list that stays empty past the
		// timeout of 1, bLPop gives null.
		assertEquals(List.of("l", "a"), c.bLPop(1, "l"));
		assertEquals(List.of("l", "c"), c.bRPop(1, "l"));
		assertNull(c.bLPop(1, "empty"));
		// sets
		c.sAdd("set1", "a", "b");
		c.sAdd("set2", "b", "c");
		assertEquals(Set.of("b"), c.sInter("set1", "set2"));
		assertEquals(Set.of("a", "b", "c"), c.sUnion("set1", "set2"));
		assertTrue(c.sIsMember("set1", "a"));
		// scripts
		String script = "return redis.call('incrby', KEYS[1], ARGV[1])";
		// n is 0 after incr and decr, so incrby 5 gives 5. evalsha then runs the cached script by
		// its hex SHA-1 and adds 2, giving 7.
		assertEquals(5L, c.eval(script, 1, "n", "5"));
		String sha = CssHexUtils.encodeHexString(MessageDigest.getInstance("SHA-1").digest(script.getBytes(UTF_8)), true);
		assertEquals(7L, c.evalsha(sha, List.of("n"), List.of("2")));
		// the default is the first configured redis, the named one another server
		redis.getRedisClient("main").set("where", "main");
		// where was only written to main, so reading null from probe shows it is a different
		// server.
		assertNull(redis.getRedisClient("probe").get("where"));
	}

	@Test
	void publishSubscribeAndUnsubscribeFromAnotherThread() throws Exception {
		CssRedisClient c = redis.getRedisClient();
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MessageListener channel = new MessageListener() {
			@Override
			public void onMessage(String ch, String message) {
				got.add(ch + ":" + message);
			}
		};
		MessageListener pattern = new MessageListener() {
			@Override
			public void onPMessage(String p, String ch, String message) {
				got.add(p + ":" + ch + ":" + message);
			}
		};
		c.asyncSubscribe(channel, "news");
		c.asyncPsubscribe(pattern, "ne*");
		// publish returns the number of receivers, so 2 means both the channel and the pattern
		// subscription are live.
		await(() -> c.publish("news", "hello") == 2);
		await(() -> got.contains("news:hello") && got.contains("ne*:news:hello"));
		// Unsubscribes from a thread other than the test's own, bounded by 10 s so that a hang
		// fails the test.
		CompletableFuture.runAsync(() -> {
			c.unsubscribe(channel, "news");
			c.punsubscribe(pattern, "ne*");
		}).get(10, TimeUnit.SECONDS);
		// both returned after the server confirmed: nobody listens any more
		assertEquals(0, c.publish("news", "gone"));
		assertEquals("OK", c.set("after", "pubsub"));
	}

	@Test
	void unsubscribeBeforeSubscribeCancelsCleanly() throws Exception {
		CssRedisClient c = redis.getRedisClient();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// Publishes nonstop to race so that messages are in flight while subscriptions open and
		// close. The first exception it hits is kept for the final check.
		Thread publisher = new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					c.publish("race", "m");
				}
			} catch (Exception e) {
				failure.compareAndSet(null, e);
			}
		});
		publisher.start();
		try {
			for (int i = 0; i < 100; i++) {
				CountDownLatch subscribed = new CountDownLatch(1);
				MessageListener l = new MessageListener() {
					@Override
					public void onMessage(String ch, String message) {
						subscribed.countDown();
					}
				};
				c.asyncSubscribe(l, "race");
				if (i % 2 == 1) { // else at once, before the new thread has subscribed (as RedisLockImpl may)
					assertTrue(subscribed.await(5, TimeUnit.SECONDS));
				}
				c.unsubscribe(l, "race");
				// A plain command after each unsubscribe shows the client was not left in a
				// subscribed state.
				assertEquals("OK", c.set("race" + i, "v"));
				assertEquals("v", c.get("race" + i));
			}
		} finally {
			publisher.interrupt();
			publisher.join();
		}
		assertNull(failure.get());
		// Eventually nobody listens on race, so no listener outlived the loop.
		await(() -> c.publish("race", "m") == 0);
	}

	@Test
	void probeRebuildsThePoolWithItsPasswordAfterARestart() throws Exception {
		assertEquals("OK", redis.getRedisClient("probe").set("k", "before"));
		probeRedis.stop();
		// Waits for the component to log that probe is unreachable, then restarts the server on
		// the same port with the same password and waits for the repair message.
		await(() -> logged("redis:probe，服务器不通"));
		probeRedis = TestServers.startRedis(probePort, "--requirepass", PASSWORD);
		await(() -> logged("redis:probe,修复成功"));
		CssRedisClient after = redis.getRedisClient("probe");
		// A client taken after the repair can write and read, so the rebuilt pool authenticated
		// with the decrypted password.
		assertEquals("OK", after.set("k", "after"));
		assertEquals("after", after.get("k"));
	}

	@Test
	void unknownNameOrNoRedisThrows() {
		assertThrows(CssException.class, () -> redis.getRedisClient("nope"));
		// A component constructed outside Spring has no Redis configured, so even the default
		// lookup throws.
		assertThrows(CssException.class, () -> new CssRedisComponent().getRedisClient());
	}

	static boolean logged(String prefix) {
		return log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith(prefix));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and fails with timed out once 30 s pass without the condition
		// holding.
		for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}
}
