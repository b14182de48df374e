/*
 * Runs the same cluster check against a redis backend and an etcd backend. Three contexts start
 * (two instances of app A, one of app B). The test then checks membership and event delivery to
 * the recording processors, the static wrapper helpers, and membership after one instance closes.
 * Every started context is closed in `finally`, even when an assertion fails.
 */
package com.zaldavan.springframework.core.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.cluster.base.AbsCssCluster;
import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.cluster.impl.etcd.CssClusterEtcdImplWrapper;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterMemberRedisImpl;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterRedisImplWrapper;
import com.zaldavan.springframework.core.etcd.CssEtcdComponent;
import com.zaldavan.springframework.core.redis.CssRedisComponent;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.utils.CssSystemUtils;

import io.etcd.jetcd.Client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class CssClusterComponentTest {

	/**
	 * Key root for etcd, passed both to the configuration and to the wrapper calls; redis wrapper
	 * calls pass `null` instead.
	 */
	private static final String ROOT = "/clu-test";

	@Test
	void redisBackend() throws Exception {
		// Redis wins when both backends are set.
		checkCluster("redis", "--css.redis.clu.url=" + TestServers.redis().url(), "--css.cluster.redis=clu",
				"--css.etcd.clu.url=" + TestServers.etcd().url(), "--css.cluster.etcd=clu");
	}

	@Test
	void etcdBackend() throws Exception {
		checkCluster("etcd", "--css.etcd.clu.url=" + TestServers.etcd().url(), "--css.cluster.etcd=clu", "--css.cluster.root=" + ROOT);
	}

	private void checkCluster(String backend, String... settings) throws Exception {
		boolean redis = backend.equals("redis");
		// App names include the backend, so the two tests do not see each other's members on the
		// shared servers.
		String appA = "clu-a-" + backend, appB = "clu-b-" + backend;
		// Real free ports, because member ids and the recorded event entries both carry the port.
		int pA1 = TestServers.freePort(), pA2 = TestServers.freePort(), pB = TestServers.freePort();
		String a1Id = id(appA, pA1), a2Id = id(appA, pA2), bId = id(appB, pB);
		List<ConfigurableApplicationContext> contexts = new ArrayList<>();
		try {
			ConfigurableApplicationContext a1 = start(contexts, appA, pA1, settings);
			ConfigurableApplicationContext a2 = start(contexts, appA, pA2, settings);
			ConfigurableApplicationContext b = start(contexts, appB, pB, settings);
			AbsCssCluster cA1 = cluster(a1), cA2 = cluster(a2), cB = cluster(b);

			assertEquals(Set.of(a1Id, a2Id), cA1.getLocalClusterMembers());
			assertEquals(Set.of(a1Id, a2Id), cA2.getLocalClusterMembers());
			assertEquals(Set.of(bId), cB.getLocalClusterMembers());
			assertEquals(Set.of(a1Id, a2Id), cB.getClusterMembers(appA));
			assertTrue(cA1.getClusters().containsAll(Set.of(appA, appB)));

			// `SEEN` is shared across contexts, so it is cleared before events are sent.
			TestClusterEventProcessors.SEEN.clear();
			// The one-argument send reaches only the sender's own app (A1 and A2). The call with
			// `appB` reaches only B, and `sendClusterEventToAllCluster` reaches every app.
			cA1.sendClusterEvent(new CssClusterEvent(a1Id, "clu-one", "c", "p1"));
			cA1.sendClusterEvent(appB, new CssClusterEvent(a1Id, "clu-two", "c", "p2"));
			cA2.sendClusterEventToAllCluster(new CssClusterEvent(a2Id, "clu-one", "c", "p3"));
			Object client = redis ? b.getBean(CssRedisComponent.class).getRedisClient("clu") : b.getBean(CssEtcdComponent.class).getClient("clu");
			if (redis) {
				CssClusterRedisImplWrapper.sendEvent((CssRedisClient) client, appA, null, "w", "clu-two", "c", "p4");
				CssClusterRedisImplWrapper.sendEventToAll((CssRedisClient) client, null, "w", "clu-two", "c", "p5");
			} else {
				CssClusterEtcdImplWrapper.sendEvent((Client) client, appA, ROOT, "w", "clu-two", "c", "p4");
				CssClusterEtcdImplWrapper.sendEventToAll((Client) client, ROOT, "w", "clu-two", "c", "p5");
			}
			List<String> expected = new ArrayList<>();
			// For `clu-one p1` this adds 6 entries: for each of `pA1` and `pA2`,
			// `CluAllProcessor`, `CluFailingProcessor` and `CluOneProcessor`.
			expect(expected, "clu-one p1", true, pA1, pA2);
			expect(expected, "clu-two p2", false, pB);
			expect(expected, "clu-one p3", true, pA1, pA2, pB);
			expect(expected, "clu-two p4", false, pA1, pA2);
			expect(expected, "clu-two p5", false, pA1, pA2, pB);
			// Delivery order across contexts is not fixed, so expected and seen lists are compared
			// sorted.
			expected.sort(null);
			await(() -> sorted(TestClusterEventProcessors.SEEN).equals(expected));
			// The extra wait lets any late or duplicate deliveries arrive before the exact
			// comparison.
			Thread.sleep(500);
			assertEquals(expected, sorted(TestClusterEventProcessors.SEEN));

			if (redis) {
				CssRedisClient rc = (CssRedisClient) client;
				assertTrue(CssClusterRedisImplWrapper.getClusters(rc, null).containsAll(Set.of(appA, appB)));
				assertEquals(Set.of(a1Id, a2Id), new HashSet<>(CssClusterRedisImplWrapper.getClusterMembers(rc, appA, null)));
				// Redis returns no watch events here, while etcd returns `cluster_command`.
				assertNull(CssClusterRedisImplWrapper.getClusterWatchEvents(rc, appA, null));
				// a member registers again after it unregistered
				CssClusterMemberRedisImpl again = new CssClusterMemberRedisImpl(appA + ":again", appA, rc);
				again.registerSelf();
				again.unregisterSelf();
				rc.hDel("css-cluster-apps", appA + ":again");
				again.registerSelf();
				await(() -> cA1.getLocalClusterMembers().contains(appA + ":again"));
				assertTrue(cA1.getLocalClusterMembers().contains(appA + ":again"));
				again.unregisterSelf();
				rc.hDel("css-cluster-apps", appA + ":again");
			} else {
				Client ec = (Client) client;
				assertTrue(CssClusterEtcdImplWrapper.getClusters(ec, ROOT).containsAll(Set.of(appA, appB)));
				assertEquals(Set.of(a1Id, a2Id), new HashSet<>(CssClusterEtcdImplWrapper.getClusterMembers(ec, appA, ROOT)));
				assertEquals(List.of("cluster_command"), CssClusterEtcdImplWrapper.getClusterWatchEvents(ec, appA, ROOT));
			}

			// Redis only stops refreshing the member's entry (it stays until it expires); etcd deletes the key.
			a2.close();
			assertEquals(redis ? Set.of(a1Id, a2Id) : Set.of(a1Id), cA1.getLocalClusterMembers());
		} finally {
			contexts.forEach(ConfigurableApplicationContext::close);
		}
	}

	private static ConfigurableApplicationContext start(List<ConfigurableApplicationContext> contexts, String app, int port, String... settings) {
		// The scanner adds each context's handlers to a JVM-wide list; start each context with only its own.
		CssClusterEventClassProcessor.getProcessors().clear();
		List<String> args = new ArrayList<>(List.of("--server.port=" + port, "--spring.application.name=" + app));
		args.addAll(List.of(settings));
		ConfigurableApplicationContext ctx = new SpringApplicationBuilder(CssSpringBootApplication.class).run(args.toArray(new String[0]));
		contexts.add(ctx);
		return ctx;
	}

	private static AbsCssCluster cluster(ConfigurableApplicationContext ctx) {
		return ctx.getBean(CssClusterComponent.class).getCluster();
	}

	/**
	 * Member id format is app, local IP and port joined by colons.
	 */
	private static String id(String app, int port) {
		return app + ":" + CssSystemUtils.getLocalIp() + ":" + port;
	}

	/**
	 * `CluOneProcessor` entries are expected only when `filtered` is true, which the callers pass
	 * for `clu-one` events.
	 */
	private static void expect(List<String> expected, String event, boolean filtered, int... ports) {
		for (int port : ports) {
			expected.add(port + " CluAllProcessor " + event);
			expected.add(port + " CluFailingProcessor " + event);
			if (filtered) {
				expected.add(port + " CluOneProcessor " + event);
			}
		}
	}

	private static List<String> sorted(Collection<String> seen) {
		List<String> list = new ArrayList<>(seen);
		list.sort(null);
		return list;
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds, and returns silently on timeout; callers
	 * assert afterwards.
	 */
	private static void await(Supplier<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.get(); i++) {
			Thread.sleep(100);
		}
	}
}
