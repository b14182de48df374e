/*
 * Runs the consistency service in a full Spring context against a MariaDB pair of tables, a live
 * one and a copy table. A bean named recorder is registered to receive the retry and rollback
 * callbacks as text. Each test saves rows through the service and backdates NEXT_PROCESS_TIME or
 * LRRQ by SQL to make rows due or old. It then calls retry, rollback or copyToLs directly and
 * checks the recorded calls and the row columns. Both tables and the call list are emptied before
 * each test, so the tests do not depend on one another's order.
 */
package com.zaldavan.springframework.core.consistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.consistent.base.ICssConsistentService;
import com.zaldavan.springframework.core.consistent.enums.ConsistentStatus;
import com.zaldavan.springframework.core.consistent.enums.ConsistentType;
import com.zaldavan.springframework.core.consistent.service.CssConsistentService;
import com.zaldavan.springframework.core.persistence.CssPersistenceComponent;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceProviderType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class CssConsistentServiceTest {

	/**
	 * Recorded callbacks in call order, cleared before each test.
	 */
	private static final List<String> CALLS = new CopyOnWriteArrayList<>();
	private static ConfigurableApplicationContext ctx;
	private static CssConsistentService service;
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		String url = TestServers.mariadb().url();
		try (Connection c = DriverManager.getConnection(url, "root", "")) {
			// The tables are dropped and rebuilt from the script, so each run starts from the
			// schema the script defines.
			c.createStatement().execute("drop table if exists css_consistent_tx, css_consistent_tx_ls");
			ScriptUtils.executeSqlScript(c, new ClassPathResource("sql/css_consistent.sql"));
		}
		ICssConsistentService recorder = new ICssConsistentService() {
			public void retry(String txid, String ywid, Map<String, Object> params) {
				CALLS.add("retry " + txid + " " + ywid + " " + params);
			}

			public void rollback(String txid, String ywid, Map<String, Object> params) {
				CALLS.add("rollback " + txid + " " + ywid + " " + params);
			}
		};
		// The recorder is registered in an initializer so that it exists as a bean before the
		// context starts. saveCssConsistent names this bean as the service to call.
		// retry-offset=30 and copy-offset=60 are what the later 29-minute check and the 59- and
		// 61-minute row ages depend on.
		ctx = new SpringApplicationBuilder(CssSpringBootApplication.class)
				.initializers(c -> c.getBeanFactory().registerSingleton("recorder", recorder))
				.run("--server.port=0", "--spring.application.name=consistent-test",
						"--css.datasources.tx.type=com.zaxxer.hikari.HikariDataSource",
						"--css.datasources.tx.driver-class-name=org.mariadb.jdbc.Driver", "--css.datasources.tx.url=" + url,
						"--css.datasources.tx.username=root", "--css.consistent.enable=true", "--css.consistent.datasource=tx",
						"--css.consistent.provider=css", "--css.consistent.retry-offset=30", "--css.consistent.copy-offset=60");
		service = ctx.getBean(CssConsistentService.class);
		// The same tx data source the service uses, used directly for setup and checks.
		jdbc = new JdbcTemplate(ctx.getBean(CssPersistenceComponent.class).getDataSource("tx", CssDataSourceProviderType.Css));
	}

	@AfterAll
	static void stop() {
		ctx.close();
	}

	@BeforeEach
	void clear() {
		CALLS.clear();
		jdbc.update("delete from css_consistent_tx");
		jdbc.update("delete from css_consistent_tx_ls");
	}

	private static void save(String txid, int maxRetry, int maxRollback, ConsistentType type) {
		service.saveCssConsistent(txid, "yw-" + txid, "recorder", maxRetry, maxRollback, Map.of("n", 1), type);
	}

	private static void due(String txid) {
		// Setting NEXT_PROCESS_TIME one minute in the past makes the row due for the next retry or
		// rollback pass.
		jdbc.update("update css_consistent_tx set NEXT_PROCESS_TIME = now() - interval 1 minute where txid = ?", txid);
	}

	private static String row(String txid) {
		// TYPE, STATUS, retry count and rollback count are joined into one string. For example,
		// "2101" is type 2, status 1, no retries and one rollback.
		return jdbc.queryForObject("select concat(TYPE, STATUS, CURRENT_RETRY_TIME, CURRENT_ROLLBACK_TIME) from css_consistent_tx where txid = ?",
				String.class, txid);
	}

	@Test
	void savesRetriesRollsBackClosesAndCopies() {
		// The three job threads must be running once the context is up.
		assertEquals(3, Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
				&& t.getName().matches("CssConsistent(Retry|Rollback|Copy)Job")).count());
		TransactionTemplate outer = new TransactionTemplate(ctx.getBean("cssConsistentDsTransactionManager", PlatformTransactionManager.class));
		// This outer transaction on the service's manager is marked rollback-only. t1 is still
		// found and retried below, so the save commits on its own.
		outer.executeWithoutResult(status -> {
			save("t1", 3, 3, ConsistentType.RETRY);
			status.setRollbackOnly();
		});
		save("t2", 3, 3, ConsistentType.ROLLBACK);
		due("t1");
		due("t2");
		service.retry();
		service.rollback();
		assertEquals(List.of("retry t1 yw-t1 {n=1}", "rollback t2 yw-t2 {n=1}"), CALLS);
		// t1 used one retry and t2 used one rollback, while both stay at status 1.
		assertEquals("1110", row("t1"));
		assertEquals("2101", row("t2"));
		// After a retry, the next processing time moves about the 30-minute retry-offset ahead.
		assertTrue(jdbc.queryForObject("select NEXT_PROCESS_TIME > now() + interval 29 minute from css_consistent_tx where txid = 't1'", Boolean.class));

		// One row is updated.
		assertEquals(1, service.updateCssConsistentStatus("t1", "yw-t1", ConsistentStatus.COMMITTED));
		// Every row is now two hours old, past the 60-minute copy-offset. Only the closed t1 moves
		// to the copy table, and the open t2 stays.
		jdbc.update("update css_consistent_tx set LRRQ = now() - interval 2 hour");
		service.copyToLs();
		assertEquals(List.of("t2"), jdbc.queryForList("select txid from css_consistent_tx", String.class));
		// The copied row keeps its fields, with status 2 and the params stored as JSON. It gets
		// TBSJ filled in while its old LRRQ is kept.
		assertEquals("t1 yw-t1 recorder 1 2 consistent-test 1 {\"n\":1}",
				jdbc.queryForObject("select concat_ws(' ', TXID, YWID, SERVICE_BEAN_NAME, TYPE, STATUS, APPLICATION_NAME, CURRENT_RETRY_TIME, PARAMS) "
						+ "from css_consistent_tx_ls where TBSJ is not null and LRRQ < now() - interval 1 hour", String.class));
	}

	@Test
	void retriesOnlyDueRowsAndSwitchesToRollbackWhenRetriesAreUsedUp() {
		save("notDue", 3, 3, ConsistentType.RETRY);
		save("more", 3, 3, ConsistentType.RETRY);
		// switch allows one retry and then two rollbacks.
		save("switch", 1, 2, ConsistentType.RETRY);
		save("noRollback", 1, 0, ConsistentType.RETRY);
		save("rollbackUsedUp", 3, 1, ConsistentType.ROLLBACK);
		service.saveCssConsistent("nullRollback", "yw-nullRollback", "recorder", 1, null, null, ConsistentType.RETRY);
		// rollbackUsedUp has already used its single allowed rollback.
		jdbc.update("update css_consistent_tx set CURRENT_ROLLBACK_TIME = 1 where txid = 'rollbackUsedUp'");
		List.of("more", "switch", "noRollback", "rollbackUsedUp", "nullRollback").forEach(CssConsistentServiceTest::due);
		// The preemptive 20-second limit fails the test instead of letting a looping retry hang
		// it.
		assertTimeoutPreemptively(Duration.ofSeconds(20), service::retry);
		service.rollback();
		// The four calls are retries of more, switch, noRollback and nullRollback. notDue is not
		// due, and rollbackUsedUp is a rollback row with no rollbacks left.
		assertEquals(4, CALLS.size(), CALLS.toString());
		assertTrue(CALLS.stream().allMatch(c -> c.startsWith("retry ")), CALLS.toString());
		assertEquals("1100", row("notDue"));
		assertEquals("1110", row("more"));
		// switch used its only retry and became type 2, but it is not rolled back in this same
		// rollback pass.
		assertEquals("2110", row("switch"));
		// noRollback and nullRollback have no rollbacks allowed, so they stay type 1 after using
		// up their retry.
		assertEquals("1110", row("noRollback"));
		assertEquals("2101", row("rollbackUsedUp"));
		assertEquals("1110", row("nullRollback"));
	}

	@Test
	void copiesOnlyClosedRowsOlderThanCopyOffset() {
		List.of("committed", "rolledBack", "recent", "open").forEach(t -> save(t, 3, 3, ConsistentType.RETRY));
		service.updateCssConsistentStatus("committed", "yw-committed", ConsistentStatus.COMMITTED);
		service.updateCssConsistentStatus("rolledBack", "yw-rolledBack", ConsistentStatus.ROLLED_BACK);
		service.updateCssConsistentStatus("recent", "yw-recent", ConsistentStatus.COMMITTED);
		// 61 and 59 minutes fall on either side of the 60-minute copy-offset. open is old but was
		// never closed, so it stays too.
		jdbc.update("update css_consistent_tx set LRRQ = now() - interval 61 minute where txid <> 'recent'");
		jdbc.update("update css_consistent_tx set LRRQ = now() - interval 59 minute where txid = 'recent'");
		service.copyToLs();
		assertEquals(List.of("committed", "rolledBack"), jdbc.queryForList("select txid from css_consistent_tx_ls order by txid", String.class));
		assertEquals(List.of("open", "recent"), jdbc.queryForList("select txid from css_consistent_tx order by txid", String.class));
	}
}
