/*
 * Runs two contexts over shared MariaDB and Redis. The writer's redisload cache manager loads the
 * code and area tables into Redis, and the reader's dmcs service reads those copies. The reader
 * keeps local whole-table copies that are replaced only by a refresh event, a direct refreshCache
 * call or a timer check. It runs two refresh hooks, one annotated and one named by class, around
 * each refresh. The tests run in order because each one changes rows and versions that later tests
 * see.
 */
package com.zaldavan.springframework.core.ext.dmcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.cache.CssCacheComponent;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterRedisImplWrapper;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.ext.dmcs.service.AbsRefreshEventExtendHandler;
import com.zaldavan.springframework.core.ext.dmcs.service.CssDmcsService;
import com.zaldavan.springframework.core.ext.dmcs.service.annotation.CacheRefreshExtendHandler;
import com.zaldavan.springframework.core.ext.dmcs.service.bean.DmcsTable;
import com.zaldavan.springframework.core.ext.dmcs.service.bean.DmcsTableInfo;
import com.zaldavan.springframework.core.ext.dmcs.service.impl.CssDmcsServiceImpl;
import com.zaldavan.springframework.core.redis.CssRedisComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CssDmcsServiceTest {
	/**
	 * Pool names as registered in the t_xt_hcbxx config rows.
	 */
	static final String CODE = "T_DMCS_CODE", TREE = "T_DMCS_AREA_TREE";
	/**
	 * Hook calls from both hooks in call order.
	 */
	static final List<String> CALLS = new CopyOnWriteArrayList<>();
	static ConfigurableApplicationContext writer, reader;

	/** 由css.dmcs.refresh-extend-class指定 */
	public static class NamedHook extends AbsRefreshEventExtendHandler {
		public void before(List<String> pools) { CALLS.add("named.before" + pools); }
		public void after(List<String> pools) { CALLS.add("named.after" + pools); }
	}

	@CacheRefreshExtendHandler
	public static class BeanHook extends AbsRefreshEventExtendHandler {
		public void before(List<String> pools) { CALLS.add("bean.before" + pools); }
		public void after(List<String> pools) { CALLS.add("bean.after" + pools); }
	}

	@BeforeAll
	static void start() throws Exception {
		TestServers.createCacheConfigTable();
		// The config rows start both pools at version 1. Their final values, kind and parent_code,
		// are the columns later used for grouping and as the tree parent.
		TestServers.sql("DROP TABLE IF EXISTS t_dmcs_code, t_dmcs_area",
				"CREATE TABLE t_dmcs_code (code VARCHAR(10), name VARCHAR(20), kind VARCHAR(10))",
				"INSERT INTO t_dmcs_code VALUES ('01','Alpha','A'), ('02','Beta','A'), ('03','Gamma','B')",
				"CREATE TABLE t_dmcs_area (code VARCHAR(10), parent_code VARCHAR(10), name VARCHAR(20))",
				"INSERT INTO t_dmcs_area VALUES ('1','0','China'), ('11','1','Beijing'), ('12','1','Shanghai'), ('111','11','Dongcheng'), ('2','0','France')",
				"INSERT INTO t_xt_hcbxx VALUES ('" + CODE + "','dmcs','select * from t_dmcs_code order by code',null,'code',null,'1','Y',null,'N','kind'),"
						+ " ('" + TREE + "','dmcs','select * from t_dmcs_area order by code',null,'code',null,'1','Y',null,'N','parent_code')");
		String redis = TestServers.redis().url();
		// The writer loads the dict cache from the main data source into Redis. It gets no dmcs
		// Redis setting, and the later test shows its dmcs service refuses reads.
		writer = new SpringApplicationBuilder(CssSpringBootApplication.class).run("--server.port=0", "--spring.application.name=dmcs-writer",
				"--css.redis.main.url=" + redis, "--css.datasources.main.type=com.zaxxer.hikari.HikariDataSource",
				"--css.datasources.main.driver-class-name=org.mariadb.jdbc.Driver", "--css.datasources.main.url=" + TestServers.mariadb().url(),
				"--css.datasources.main.username=root", "--css.datasources.main.password=", "--css.cache.dict.type=redisload",
				"--css.cache.dict.cache-name=dmcs", "--css.cache.dict.datasource=main", "--css.cache.dict.redis=main");
		// The reader preloads CODE, a period of 0 leaves the timer off, and NamedHook is named by
		// class.
		reader = reader("dmcs-reader", redis, "--css.dmcs.preload-table=" + CODE, "--css.dmcs.timer-check-period=0",
				"--css.dmcs.refresh-extend-class=" + NamedHook.class.getName());
	}

	static ConfigurableApplicationContext reader(String name, String redis, String... args) {
		// Each reader gets a random port, its own application name and the dmcs Redis url,
		// followed by the caller's extra settings.
		List<String> all = new ArrayList<>(List.of("--server.port=0", "--spring.application.name=" + name, "--css.dmcs.redis.url=" + redis));
		all.addAll(List.of(args));
		return new SpringApplicationBuilder(CssSpringBootApplication.class).run(all.toArray(new String[0]));
	}

	@AfterAll
	static void stop() {
		reader.close();
		writer.close();
	}

	/** 改表及其版本，由redisload缓存管理器重新加载到Redis */
	static void change(String... statements) throws Exception {
		TestServers.sql(statements);
		// Every config row's version is bumped, then the writer reloads into Redis. Readers keep
		// their local copies until they are told to refresh.
		TestServers.sql("UPDATE t_xt_hcbxx SET version = version + 1");
		writer.getBean(CssCacheComponent.class).refresh();
	}

	static List<Object> names(List<Map<String, Object>> rows) {
		// Column names come back in upper case, so NAME is used.
		return rows.stream().map(r -> r.get("NAME")).collect(Collectors.toList());
	}

	static void await(Supplier<Object> actual, Object expected) throws InterruptedException {
		// Polls every 100 ms for up to 20 s, then asserts once more so that a timeout fails
		// showing the last value.
		for (long end = System.currentTimeMillis() + 20000; !expected.equals(actual.get()) && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(expected, actual.get());
	}

	@Test
	@Order(1)
	void readsWhatRedisloadWroteAndFollowsTheRefreshEvent() throws Exception {
		CssDmcsService dmcs = reader.getBean(CssDmcsService.class);
		assertEquals("Alpha", dmcs.getIndexData(CODE, "01").get("NAME"));
		assertEquals("Gamma", dmcs.getIndexDatas(CODE, Arrays.asList(new Object[] { "01" }, new Object[] { "03" })).get("03").get("NAME"));
		assertEquals(List.of("Alpha", "Beta"), names(dmcs.getGroupIndexData(CODE, "A")));
		assertEquals(List.of("Gamma"), names(dmcs.getGroupIndexDatas(CODE, List.<Object[]>of(new Object[] { "B" })).get("B")));
		assertEquals(List.of("Alpha", "Beta", "Gamma"), names(dmcs.getAllIndexData(CODE)));
		// The non-recursive read gives the direct children of 1, and the recursive read also adds
		// grandchild Dongcheng.
		assertEquals(List.of("Beijing", "Shanghai"), names(dmcs.getTreeCacheData(TREE, "PARENT_CODE", "1", false)));
		assertEquals(List.of("Beijing", "Shanghai", "Dongcheng"), names(dmcs.getTreeCacheData(TREE, "PARENT_CODE", "1", true)));
		DmcsTableInfo info = dmcs.getDmcsTableInfo(CODE);
		assertEquals("1", info.getVersion());
		assertEquals(List.of("CODE"), List.of(info.getIndexColumns()));
		assertEquals(List.of("KIND"), List.of(info.getGroupIndexColumns()));
		assertEquals("1", dmcs.getDmcsTable(CODE).getCodeTableInfo().getVersion());
		assertEquals("Beta", new DmcsTable(CODE).getIndexData("02", "NAME"));

		change("UPDATE t_dmcs_code SET name = 'Alpha2' WHERE code = '01'", "INSERT INTO t_dmcs_code VALUES ('04','Delta','B')");
		// Single-key lookups and the version already show the new Redis data. The whole-table copy
		// still holds the old rows until the refresh event.
		assertEquals("Alpha2", dmcs.getIndexData(CODE, "01").get("NAME"));
		assertEquals("2", dmcs.getDmcsTableInfo(CODE).getVersion());
		assertEquals(List.of("Alpha", "Beta", "Gamma"), names(dmcs.getAllIndexData(CODE)), "the copy waits for the event");

		CALLS.clear();
		// Publishes over the writer's Redis the cluster event the reader listens for: type "02"
		// with the pool list in its data, naming dmcs-reader and dmcs-writer.
		CssClusterRedisImplWrapper.sendEvent(writer.getBean(CssRedisComponent.class).getRedisClient("main"), "dmcs-reader", null,
				"dmcs-writer", "css_cache_refresh_redis", null, "{\"type\":\"02\",\"data\":[\"" + CODE + "\"]}");
		await(() -> names(dmcs.getAllIndexData(CODE)), List.of("Alpha2", "Beta", "Gamma", "Delta"));
		await(() -> CALLS.size(), 4);
		// The annotated bean hook runs before the class-named hook, both before hooks run before
		// both after hooks, and each gets the refreshed pool list.
		assertEquals(List.of("bean.before[T_DMCS_CODE]", "named.before[T_DMCS_CODE]", "bean.after[T_DMCS_CODE]", "named.after[T_DMCS_CODE]"), CALLS);
	}

	@Test
	@Order(2)
	void unknownPoolNoDmcsRedisAndRefreshOfListedPoolsOnly() throws Exception {
		CssDmcsServiceImpl dmcs = reader.getBean(CssDmcsServiceImpl.class);
		// For an unknown pool, single lookups return null, while whole-table reads and table info
		// throw. A tree read on CODE by KIND also throws.
		assertNull(dmcs.getIndexData("T_NONE", "01"));
		assertNull(new DmcsTable("T_NONE").getIndexData("01", "NAME"));
		assertThrows(CssException.class, () -> dmcs.getAllIndexData("T_NONE"));
		assertThrows(CssException.class, () -> dmcs.getDmcsTableInfo("T_NONE"));
		assertThrows(CssException.class, () -> dmcs.getTreeCacheData(CODE, "KIND", "A", true));
		assertThrows(CssException.class, () -> writer.getBean(CssDmcsService.class).getIndexData(CODE, "01"));

		// Both copies are loaded first, so the refresh below has something to replace, and the
		// CODE list is kept for comparison.
		List<Object> codes = names(dmcs.getAllIndexData(CODE));
		dmcs.getTreeCacheData(TREE, "PARENT_CODE", "1", false);
		change("UPDATE t_dmcs_code SET name = 'Beta2' WHERE code = '02'", "UPDATE t_dmcs_area SET name = 'Peking' WHERE code = '11'");
		CALLS.clear();
		// Only TREE is refreshed, so the tree shows Peking while the CODE copy still lacks Beta2.
		// The hooks get only TREE.
		dmcs.refreshCache("02", List.of(TREE));
		assertEquals(List.of("Peking", "Shanghai"), names(dmcs.getTreeCacheData(TREE, "PARENT_CODE", "1", false)));
		assertEquals(codes, names(dmcs.getAllIndexData(CODE)));
		assertEquals(List.of("bean.before[T_DMCS_AREA_TREE]", "named.before[T_DMCS_AREA_TREE]", "bean.after[T_DMCS_AREA_TREE]",
				"named.after[T_DMCS_AREA_TREE]"), CALLS);
	}

	@Test
	@Order(3)
	void timerCheckReloadsChangedCopies() throws Exception {
		// With cluster listening off, only the timer with period 5 can reload the copy, and seeing
		// Gamma2 proves that it did.
		try (ConfigurableApplicationContext timed = reader("dmcs-timed", TestServers.redis().url(), "--css.dmcs.start-cluster-listen=false",
				"--css.dmcs.timer-check-period=5")) {
			CssDmcsService dmcs = timed.getBean(CssDmcsService.class);
			List<Object> before = names(dmcs.getAllIndexData(CODE));
			change("UPDATE t_dmcs_code SET name = 'Gamma2' WHERE code = '03'");
			// Index 2 is Gamma because the pool query orders by code.
			before.set(2, "Gamma2");
			await(() -> names(dmcs.getAllIndexData(CODE)), before);
		}
	}
}
