/*
 * Runs one Spring context for all tests, started in `@BeforeAll` against the shared redis and
 * MariaDB from `TestServers`. The rows in `t_xt_hcbxx` decide which pools each cache name gets.
 * Tests share and change state: table data, config versions and redis keys. Methods without
 * `@Order` get JUnit's default order value, so the cleaner test with `Integer.MAX_VALUE` runs
 * after all of them. Other tests avoid relying on each other's order; for example, they use
 * `containsAll` where a refresh may already have dropped a pool.
 */
package com.zaldavan.springframework.core.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.cache.base.ICssCachePool;
import com.zaldavan.springframework.core.cache.manager.redis.CssRedisCachePool;
import com.zaldavan.springframework.core.cache.manager.redisload.metadata.CachePoolMetadata;
import com.zaldavan.springframework.core.cache.manager.redisload.metadata.CssCacheMetadataSupport;
import com.zaldavan.springframework.core.cache.manager.redisload.metadata.RedisPoolCleaner;
import com.zaldavan.springframework.core.cluster.CssClusterComponent;
import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.common.map.CssHashKey;
import com.zaldavan.springframework.core.redis.CssRedisComponent;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** Local managers a (eager) and b (lazy), redisload "loader" and redis "reader" on one context, refresh and the Redis pool cleaner. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CssCacheComponentTest {
	/**
	 * Shared data query for several config rows. Rows come back keyed by upper-case column names
	 * such as `NAME`, as the assertions expect.
	 */
	static final String SQL = "select id, name, prov, kind from t_city";
	private static ConfigurableApplicationContext ctx;
	private static CssCacheComponent comp;
	private static CssRedisClient redis;

	/** The shipped schema of t_xt_hcbxx, its config rows and the data tables; no loaded rows in redis. */
	static void createTables() throws Exception {
		try (Jedis jedis = new Jedis("127.0.0.1", TestServers.redis().port)) {
			jedis.del("T_RCITY$$1", "T_RCITY$$2", "T_RCITY$g$1");
		}
		TestServers.createCacheConfigTable();
		TestServers.sql("DROP TABLE IF EXISTS t_city, t_live, t_ref, t_clean",
				"CREATE TABLE t_city (id INT, name VARCHAR(20), prov VARCHAR(2), kind INT)",
				"INSERT INTO t_city VALUES (1,'Beijing','BJ',1), (2,'Shanghai','SH',2), (3,'Tianjin','TJ',1)",
				"CREATE TABLE t_live (id INT, name VARCHAR(20))", "INSERT INTO t_live VALUES (1,'one')",
				"CREATE TABLE t_ref (id INT, name VARCHAR(20))", "INSERT INTO t_ref VALUES (1,'old')",
				"CREATE TABLE t_clean (id INT)", "INSERT INTO t_clean VALUES (1), (2), (3)",
				"INSERT INTO t_xt_hcbxx (table_name, cache_name, data_query_sql, index_columns, group_index_columns, version, xy_bj, query_from_db) VALUES "
						+ "('T_CITY','A','" + SQL + "',' id ','kind','1','Y','N'),"
						+ "('T_CITY2','A','" + SQL + "','prov, kind',null,'1','Y','N'),"
						+ "('T_OFF','A','" + SQL + "','id',null,'1','N','N'),"
						+ "('T_LIVE','A','select id, name from t_live','id','name','1','Y','Y'),"
						+ "('T_REF','A','select id, name from t_ref','id',null,'1','Y','N'),"
						+ "('T_DROP','A','select id, name from t_ref','id',null,'1','Y','N'),"
						+ "('T_LAZY','B','" + SQL + "','id',null,'1','Y','N'),"
						+ "('T_LAZYDB','B','select id, name from t_live','id',null,'1','Y','Y'),"
						+ "('T_RCITY','RL','" + SQL + "','id','kind','1','Y','N'),"
						+ "('T_CLEAN','RL','select id from t_clean','id',null,'1','Y','N'),"
						+ "('T_RCITY','RD','" + SQL + "','id','kind','1','Y','N')");
	}

	/**
	 * Datasource arguments under the given name plus the redis `main` URL; also used by
	 * `CssCacheProviderNodbTest`.
	 */
	static String[] ds(String name) {
		return new String[] { "--css.datasources." + name + ".type=com.zaxxer.hikari.HikariDataSource",
				"--css.datasources." + name + ".driver-class-name=org.mariadb.jdbc.Driver",
				"--css.datasources." + name + ".url=" + TestServers.mariadb().url(), "--css.datasources." + name + ".username=root",
				"--css.datasources." + name + ".password=", "--css.redis.main.url=" + TestServers.redis().url() };
	}

	/**
	 * A random port and a fixed application name come first, then `base`, then `args`.
	 */
	static ConfigurableApplicationContext run(String[] base, String... args) {
		List<String> all = new ArrayList<>(List.of("--server.port=0", "--spring.application.name=cache-test"));
		all.addAll(List.of(base));
		all.addAll(List.of(args));
		return new SpringApplicationBuilder(CssSpringBootApplication.class).run(all.toArray(new String[0]));
	}

	@BeforeAll
	static void start() throws Exception {
		createTables();
		// The cluster runs over redis `main`, so the cluster refresh event in
		// `refreshReloadsChangedPoolsAndDropsUnconfiguredOnes` travels over it.
		ctx = run(ds("db"), "--css.cluster.redis=main",
				"--css.cache.a.cache-name=A", "--css.cache.a.datasource=db",
				"--css.cache.b.type=local", "--css.cache.b.cache-name=B", "--css.cache.b.datasource=db", "--css.cache.b.lazy=true",
				"--css.cache.loader.type=redisload", "--css.cache.loader.cache-name=RL", "--css.cache.loader.datasource=db", "--css.cache.loader.redis=main",
				"--css.cache.reader.type=redis", "--css.cache.reader.cache-name=RD", "--css.cache.reader.datasource=db", "--css.cache.reader.redis=main");
		comp = ctx.getBean(CssCacheComponent.class);
		redis = ctx.getBean(CssRedisComponent.class).getRedisClient("main");
	}

	@AfterAll
	static void stop() {
		if (ctx != null) {
			ctx.close();
		}
	}

	@SuppressWarnings("unchecked")
	static ICssCachePool<Map<String, Object>> pool(String name) {
		// `true` loads the pool's data if it is not loaded yet, as the `T_LAZY` checks below show.
		return (ICssCachePool<Map<String, Object>>) comp.getCachePool(name, true);
	}

	@Test
	void localPoolsEagerLazyAndQueryFromDb() throws Exception {
		ICssCachePool<Map<String, Object>> city = comp.getCachePool("T_CITY", true);
		assertEquals("Beijing", city.getIndexData(1).get("NAME"));
		// Missing key 9 is left out of the result instead of being mapped to null.
		assertEquals(Set.of(1, 2), city.getIndexDatas(List.of(1, 2, 9)).keySet());
		// Group `kind` 1 holds Beijing and Tianjin (two rows); kinds 1 and 2 give a group count of
		// 2.
		assertEquals(2, city.getGroupIndexData(1).size());
		assertEquals(3, city.getAllIndexData().size());
		assertEquals(3, city.getIndexRowCount());
		assertEquals(2, city.getGroupIndexCount());
		// Rows handed out are read-only maps.
		assertThrows(UnsupportedOperationException.class, () -> city.getIndexData(1).put("NAME", "x"));
		// several index columns, in their configured order
		assertEquals("Shanghai", pool("T_CITY2").getIndexData(new CssHashKey("SH", 2)).get("NAME"));
		assertNull(comp.getCachePool("T_OFF", true));
		// `containsAll`, since the refresh test may already have dropped `T_DROP` from manager
		// `a`.
		assertTrue(comp.getAllCachePool("a").keySet().containsAll(List.of("T_CITY", "T_CITY2", "T_LIVE", "T_REF")));

		ICssCachePool<Map<String, Object>> lazy = comp.getCachePool("T_LAZY", false);
		assertFalse(lazy.isDataLoaded());
		// A lazy pool fetched with `false` has no rows until a call with `true` loads the same
		// object.
		assertEquals(0, lazy.getIndexRowCount());
		assertSame(lazy, comp.getCachePool("T_LAZY", true));
		assertEquals(3, lazy.getIndexRowCount());
		assertEquals(Set.of("T_LAZY", "T_LAZYDB"), comp.getAllCachePool("b").keySet());

		ICssCachePool<Map<String, Object>> live = comp.getCachePool("T_LIVE", true);
		// `T_LIVE` queries the database, so a row inserted after start is visible; the row count
		// and group lookup see it too.
		TestServers.sql("INSERT INTO t_live VALUES (2,'two')");
		assertEquals("two", live.getIndexData(2).get("NAME"));
		assertEquals(2, live.getIndexRowCount());
		assertEquals(1, live.getGroupIndexData("two").size());
		assertNull(live.getIndexData(9));
	}

	@Test
	void lazyManagerHandsBackAQueryFromDbPoolThatReadsTheDatabase() {
		// `T_LAZYDB` is a query-from-database pool on the lazy manager; here it is fetched through
		// the `pool` helper, which passes `true`.
		assertEquals("one", pool("T_LAZYDB").getIndexData(1).get("NAME"));
	}

	@Test
	void redisloadWritesTablesWithMetadataAndCleansOldBatches() throws Exception {
		// Rows are stored under `table$$id` and groups under `table$g$group` as JSON text.
		assertTrue(redis.get("T_RCITY$$1").contains("\"NAME\":\"Beijing\""));
		assertTrue(redis.get("T_RCITY$g$1").contains("Tianjin"));
		// `css_cache_md_pools` maps each pool to its loaded version.
		assertEquals("1", redis.hGet("css_cache_md_pools", "T_CLEAN"));
		assertTrue(CssCacheMetadataSupport.getCachePoolInfo("T_CLEAN", redis).contains("select id from t_clean"));
		String batch = CssCacheMetadataSupport.getCachePoolCurrentKey("T_CLEAN", redis);
		// The current batch key names a hash whose fields are the row keys of that load.
		assertEquals(Set.of("T_CLEAN$$1", "T_CLEAN$$2", "T_CLEAN$$3"), redis.hGetAll(batch).keySet());

		// Bumping the version is what makes `refresh` reload the pool.
		TestServers.sql("DELETE FROM t_clean WHERE id = 3", "UPDATE t_xt_hcbxx SET version = '2' WHERE table_name = 'T_CLEAN'");
		comp.refresh();
		assertEquals("2", redis.hGet("css_cache_md_pools", "T_CLEAN"));
		String next = CssCacheMetadataSupport.getCachePoolCurrentKey("T_CLEAN", redis);
		assertNotEquals(batch, next);
		// `exists` with several keys returns how many exist; 0 means both the old batch hash and
		// the removed row's key are gone.
		assertEquals(0L, redis.exists(batch, "T_CLEAN$$3"));
		assertTrue(redis.exists("T_CLEAN$$1"));
		assertEquals(Set.of("T_CLEAN$$1", "T_CLEAN$$2"), redis.hGetAll(next).keySet());

		// a load that fails on a row with no id leaves its batch; the next good load deletes it
		TestServers.sql("INSERT INTO t_clean VALUES (NULL)", "UPDATE t_xt_hcbxx SET version = '3' WHERE table_name = 'T_CLEAN'");
		comp.refresh();
		Set<String> fields = redis.hGetAll(CachePoolMetadata.getPoolMetadataKey("T_CLEAN")).keySet();
		// The failed batch is found through the pool metadata hash by a field prefix that contains
		// version 3.
		String failed = fields.stream().filter(f -> f.startsWith("css_cache_pool_keys_md_T_CLEAN_3_")).findFirst().get();
		assertTrue(redis.exists(failed));
		TestServers.sql("DELETE FROM t_clean WHERE id IS NULL", "UPDATE t_xt_hcbxx SET version = '4' WHERE table_name = 'T_CLEAN'");
		comp.refresh();
		assertEquals("4", redis.hGet("css_cache_md_pools", "T_CLEAN"));
		assertFalse(redis.exists(failed));
		assertNull(redis.hGet(CachePoolMetadata.getPoolMetadataKey("T_CLEAN"), failed));
	}

	@Test
	void redisPoolsReadRowsAndGroupsThatRedisloadWrote() {
		ICssCachePool<Map<String, Object>> pool = comp.getCachePool("T_RCITY", true);
		// The exact class, since manager `reader` has type `redis`.
		assertEquals(CssRedisCachePool.class, pool.getClass());
		assertEquals("Beijing", pool.getIndexData(1).get("NAME"));
		assertEquals("Shanghai", pool.getIndexDatas(List.of(1, 2)).get(2).get("NAME"));
		// groups are read under the key form CssRedisLoadCachePool writes them
		assertEquals(2, pool.getGroupIndexData(1).size());
		// Groups 1 and 2 exist; missing group 9 is left out.
		assertEquals(Set.of(1, 2), pool.getGroupIndexDatas(List.of(1, 2, 9)).keySet());
	}

	@Test
	void refreshReloadsChangedPoolsAndDropsUnconfiguredOnes() throws Exception {
		// Kept to check that an unchanged pool is the same object after `refresh`.
		ICssCachePool<Map<String, Object>> city = comp.getCachePool("T_CITY", true);
		assertEquals("old", pool("T_REF").getIndexData(1).get("NAME"));
		TestServers.sql("UPDATE t_ref SET name = 'new'", "UPDATE t_xt_hcbxx SET version = '2' WHERE table_name = 'T_REF'",
				"UPDATE t_xt_hcbxx SET xy_bj = 'N' WHERE table_name = 'T_DROP'");
		comp.refresh();
		assertEquals("new", pool("T_REF").getIndexData(1).get("NAME"));
		assertEquals("2", comp.getCachePool("T_REF", true).getVersion());
		// A pool whose config row is switched off is removed on refresh.
		assertNull(comp.getCachePool("T_DROP", true));
		assertSame(city, comp.getCachePool("T_CITY", true));

		// the cluster event over css.cluster.redis does the same
		TestServers.sql("UPDATE t_ref SET name = 'event'", "UPDATE t_xt_hcbxx SET version = '3' WHERE table_name = 'T_REF'");
		// The event is handled asynchronously, so the loop polls up to 10 seconds for version 3
		// and ends silently; the assertion after it decides.
		ctx.getBean(CssClusterComponent.class).getCluster().sendClusterEvent(new CssClusterEvent("test", "sowrd_core_cache_refresh", "", ""));
		for (long end = System.currentTimeMillis() + 10_000; !"3".equals(comp.getCachePool("T_REF", true).getVersion()) && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertEquals("event", pool("T_REF").getIndexData(1).get("NAME"));
	}

	/** Last, as it clears what the redisload manager "loader" wrote. */
	@Test
	@Order(Integer.MAX_VALUE)
	void redisPoolCleanerKeepsTheRetainedPoolsAndClearsTheOthers() {
		// Precondition: both pools' rows exist before cleaning.
		assertTrue(redis.exists("T_RCITY$$1") && redis.exists("T_CLEAN$$1"));
		RedisPoolCleaner cleaner = new RedisPoolCleaner(redis);
		// Everything not listed as retained, here `T_CLEAN`, loses its rows, its current batch and
		// its entry in the pool hash.
		cleaner.retainPools("css_cache_md_pools", List.of("T_RCITY"));
		assertTrue(redis.exists("T_RCITY$$1") && redis.exists("T_RCITY$g$1"));
		assertNotNull(CssCacheMetadataSupport.getCachePoolCurrentKey("T_RCITY", redis));
		assertFalse(redis.exists("T_CLEAN$$1"));
		assertNull(CssCacheMetadataSupport.getCachePoolCurrentKey("T_CLEAN", redis));
		assertEquals(Set.of("T_RCITY"), redis.hGetAll("css_cache_md_pools").keySet());
		// Clears one named pool's data; with `T_CLEAN` already gone, the pool hash ends up empty.
		cleaner.clearPoolDatas("css_cache_md_pools", "T_RCITY");
		assertFalse(redis.exists("T_RCITY$$1") || redis.exists("T_RCITY$g$1"));
		assertNull(CssCacheMetadataSupport.getCachePoolCurrentKey("T_RCITY", redis));
		assertEquals(Map.of(), redis.hGetAll("css_cache_md_pools"));
	}
}
