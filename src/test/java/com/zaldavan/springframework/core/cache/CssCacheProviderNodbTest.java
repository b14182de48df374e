/*
 * Reuses `createTables`, `ds` and `run` from `CssCacheComponentTest`, but each test starts and
 * closes its own contexts. The first test checks that pools with no datasource read through the
 * `spring` provider, and that closing the context stops every manager and empties its pools. The
 * second fills redis with a loader context, then reads it from a context that has no datasources
 * at all.
 */
package com.zaldavan.springframework.core.cache;

import static com.zaldavan.springframework.core.cache.CssCacheComponentTest.ds;
import static com.zaldavan.springframework.core.cache.CssCacheComponentTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.manager.redis.CssRedisCachePoolProxy;
import com.zaldavan.springframework.core.redis.CssRedisComponent;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/** Data provider fallback, a clean stop, and redis pools (dynamic) in no-database mode. */
class CssCacheProviderNodbTest {

	@BeforeAll
	static void tables() throws Exception {
		// This also removes the `T_RCITY` keys, so whatever redis holds must come from these
		// tests' loaders.
		CssCacheComponentTest.createTables();
	}

	@Test
	void dataFollowsTheSpringProviderAndStopStopsEveryManager() {
		// Prefix for the Spring dynamic datasource `master`, which backs the `spring` provider.
		String master = "--spring.datasource.dynamic.datasource.master.";
		ICssCachePool<?> city, other;
		CssCacheComponent comp;
		// no data-provider: the data is read from the provider of the config table (spring)
		try (ConfigurableApplicationContext ctx = run(ds("db"), master + "url=" + TestServers.mariadb().url(), master + "username=root",
				master + "password=", master + "driver-class-name=org.mariadb.jdbc.Driver",
				"--css.cache.a.cache-name=A", "--css.cache.a.provider=spring",
				"--css.cache.b.cache-name=B", "--css.cache.b.datasource=db",
				"--css.cache.loader.type=redisload", "--css.cache.loader.cache-name=RL", "--css.cache.loader.provider=spring", "--css.cache.loader.redis=main")) {
			comp = ctx.getBean(CssCacheComponent.class);
			city = comp.getCachePool("T_CITY", true);
			// `T_LAZY` belongs to `B`, which is not lazy here; `true` loads it either way.
			other = comp.getCachePool("T_LAZY", true);
			assertEquals(3, city.getIndexRowCount());
			assertEquals(3, other.getIndexRowCount());
			assertNull(comp.getCachePool("T_RCITY", true)); // redisload registers no pools
			// The loader, reading through `spring`, still wrote `T_RCITY` rows to redis.
			assertTrue(ctx.getBean(CssRedisComponent.class).getRedisClient("main").get("T_RCITY$$2").contains("Shanghai"));
		}
		// every manager stopped: the loaded (read-only) pools are cleared and nothing stays registered
		assertEquals(0, city.getIndexRowCount());
		assertEquals(0, other.getIndexRowCount());
		assertNull(comp.getAllCachePool("a"));
		assertNull(comp.getAllCachePool("b"));
	}

	@Test
	void nodbRedisPoolsReadWhatRedisloadWroteThroughTheDynamicProxy() {
		// The loader context writes `T_RCITY` to redis and is closed before the reader starts, so
		// this test does not depend on the other one running first.
		try (ConfigurableApplicationContext loader = run(ds("db"), "--css.cache.loader.type=redisload", "--css.cache.loader.cache-name=RL",
				"--css.cache.loader.datasource=db", "--css.cache.loader.redis=main")) {
			assertTrue(loader.getBean(CssCacheComponent.class).isStarted());
		}
		// no css.datasources at all
		try (ConfigurableApplicationContext ctx = run(new String[] { "--css.redis.main.url=" + TestServers.redis().url() },
				"--css.cache-common.nodb=true", "--css.cache.dyn.type=redis", "--css.cache.dyn.redis=main", "--css.cache.dyn.dynamic=true")) {
			CssCacheComponent comp = ctx.getBean(CssCacheComponent.class);
			CssRedisClient redis = ctx.getBean(CssRedisComponent.class).getRedisClient("main");
			@SuppressWarnings("unchecked")
			ICssCachePool<Map<String, Object>> pool = comp.getCachePool("T_RCITY", true);
			// `dynamic=true` makes pools come back as the proxy class.
			assertEquals(CssRedisCachePoolProxy.class, pool.getClass());
			// a row and a group of the same key are cached apart
			assertEquals("Beijing", pool.getIndexData(1).get("NAME"));
			assertEquals(2, pool.getGroupIndexData(1).size());
			assertEquals("Beijing", pool.getIndexData(1).get("NAME"));
			// Group 2 (Shanghai) exists and 9 does not, so one entry is returned.
			assertEquals(1, pool.getGroupIndexDatas(List.of(2, 9)).size());
			// a row once read is served from the proxy's cache, also to a new pool object
			assertEquals("Tianjin", pool.getIndexData(3).get("NAME"));
			// Deleting the redis row proves the read below is served from the proxy's cache.
			redis.del("T_RCITY$$3");
			assertEquals("Tianjin", ((Map<?, ?>) comp.getCachePool("T_RCITY", true).getIndexData(3)).get("NAME"));
			// In dynamic mode an unknown pool name still yields a pool object, which just has no
			// data.
			assertNull(comp.getCachePool("T_NONE", true).getIndexData(1));
			// A dynamic manager keeps no pool map, so this returns null.
			assertNull(comp.getAllCachePool("dyn"));
		}
	}
}
