/*
 * Starts the framework application against a MariaDB server with a Hikari data source named main.
 * The tests check which data source each provider type hands out, how unknown names fail, and that
 * the Css pool closes with its context. They also check that consistent jobs and DAOs stay off
 * unless enabled. Each test builds and closes its own context, so settings do not carry over
 * between tests.
 */
package com.zaldavan.springframework.core.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.persistence.datasource.CssDataSourceProviderType;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class CssPersistenceComponentTest {

	private static final String URL = TestServers.mariadb().url();

	/**
	 * Puts the six fixed arguments first (random port, app name, and main's type, driver, URL and
	 * user), followed by the test's own, so each test passes only what it adds.
	 */
	private static ConfigurableApplicationContext start(String... args) {
		String[] all = new String[args.length + 6];
		System.arraycopy(new String[] { "--server.port=0", "--spring.application.name=persistence-test",
				"--css.datasources.main.type=com.zaxxer.hikari.HikariDataSource",
				"--css.datasources.main.driver-class-name=org.mariadb.jdbc.Driver", "--css.datasources.main.url=" + URL,
				"--css.datasources.main.username=root" }, 0, all, 0, 6);
		System.arraycopy(args, 0, all, 6, args.length);
		return new SpringApplicationBuilder(CssSpringBootApplication.class).run(all);
	}

	/**
	 * Opens a fresh connection and asks for the current schema name. Every check in this class
	 * expects css.
	 */
	private static String database(DataSource ds) throws Exception {
		try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select database()")) {
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	@Test
	void cssAndDynamicProvidersHandOutConnections() throws Exception {
		DataSource main;
		try (ConfigurableApplicationContext ctx = start("--css.datasources.main.hikari.maximum-pool-size=2",
				"--spring.datasource.dynamic.primary=master", "--spring.datasource.dynamic.datasource.master.url=" + URL,
				"--spring.datasource.dynamic.datasource.master.username=root",
				"--spring.datasource.dynamic.datasource.master.driver-class-name=org.mariadb.jdbc.Driver")) {
			CssPersistenceComponent persistence = ctx.getBean(CssPersistenceComponent.class);
			main = persistence.getDataSource("main", CssDataSourceProviderType.Css);
			assertEquals("css", database(main));
			assertEquals(2, ((HikariDataSource) main).getMaximumPoolSize());
			// With a null provider type the lookup still finds main, and returns the very same
			// pooled instance.
			assertSame(main, persistence.getDataSource("main", null));
			assertEquals("css", database(persistence.getDataSource("master", CssDataSourceProviderType.Dynamic)));
			// An empty name is still answered by the Dynamic provider, whose primary is set to
			// master above.
			assertEquals("css", database(persistence.getDataSource("", CssDataSourceProviderType.Dynamic)));
			assertTrue(persistence.hasDataSource("master", CssDataSourceProviderType.Dynamic));

			// Unknown names throw from getDataSource but give false from hasDataSource, for both
			// the Css and the Spring provider.
			assertThrows(CssException.class, () -> persistence.getDataSource("nope", CssDataSourceProviderType.Css));
			assertFalse(persistence.hasDataSource("nope", CssDataSourceProviderType.Css));
			assertThrows(CssException.class, () -> persistence.getDataSource("nope", CssDataSourceProviderType.Spring));
			assertFalse(persistence.hasDataSource("nope", CssDataSourceProviderType.Spring));
		}
		// main is declared outside the try so that, once the context has closed, the test can
		// check that its Hikari pool was closed too.
		assertTrue(((HikariDataSource) main).isClosed());
	}

	/**
	 * Counts live threads whose names start with CssConsistent.
	 */
	private static long consistentJobs() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("CssConsistent")).count();
	}

	@Test
	void springProviderHandsOutTheDefaultAndNamedDataSource() throws Exception {
		// The count is taken before startup, so the later check compares against it rather than
		// expecting zero.
		long jobs = consistentJobs();
		// Dynamic is switched off and only spring.datasource is set. The Spring provider then
		// serves the Boot bean named dataSource, and Dynamic knows no names.
		try (ConfigurableApplicationContext ctx = start("--spring.datasource.dynamic.enabled=false",
				"--spring.datasource.url=" + URL, "--spring.datasource.username=root")) {
			CssPersistenceComponent persistence = ctx.getBean(CssPersistenceComponent.class);
			assertEquals("css", database(persistence.getDataSource(null, CssDataSourceProviderType.Spring)));
			assertSame(ctx.getBean("dataSource"), persistence.getDataSource("dataSource", CssDataSourceProviderType.Spring));
			assertThrows(CssException.class, () -> persistence.getDataSource("master", CssDataSourceProviderType.Dynamic));
			assertFalse(persistence.hasDataSource("master", CssDataSourceProviderType.Dynamic));
			// css.consistent.enable is not set: no consistent jobs and no consistent DAOs
			assertEquals(jobs, consistentJobs());
			assertFalse(ctx.containsBean("cssConsistentTxDao"));
		}
	}
}
