/*
 * Starts one shared application with three store systems. files is local and rooted at a temporary
 * directory. objects and based are COS stores that send HTTP through the COS test server started
 * here, and based keeps its objects under /base. Tests run file operations through IStoreSystem
 * and IFile, and check local results on disk and COS results through another store.
 */
package com.zaldavan.springframework.core.storesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.storesystem.base.IFile;
import com.zaldavan.springframework.core.storesystem.base.IStoreSystem;
import com.zaldavan.springframework.core.storesystem.base.StoreSystemType;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

class CssStoreSystemComponentTest {

	/**
	 * Setting prefixes of the two COS stores, both configured with the same bucket.
	 */
	private static final String COS = "--css.store-system.objects.cos", BASED = "--css.store-system.based.cos";
	private static TestServers.Server cos;
	private static Path root;
	private static ConfigurableApplicationContext ctx;
	private static CssStoreSystemComponent component;

	@BeforeAll
	static void start() throws Exception {
		cos = TestServers.startCos();
		root = Files.createTempDirectory("test-store");
		List<String> args = new ArrayList<>(List.of("--server.port=0", "--spring.application.name=store-test",
				"--css.store-system.files.local.root-path=" + root, "--css.store-system.files.local.bucket-mapper.media=media-dir",
				COS + ".region=ap-test", COS + ".bucket=store-1250000000", COS + ".ak=ak", COS + ".sk=sk",
				COS + ".bucket-mapper.pics=pics-1250000000", COS + ".client-config.max-connections-count=2",
				COS + ".client-config.connection-request-timeout=2000",
				BASED + ".region=ap-test", BASED + ".bucket=store-1250000000", BASED + ".ak=ak", BASED + ".sk=sk",
				BASED + ".root-path=/base"));
		// Both COS stores use plain HTTP with the test server as proxy.
		for (String prefix : List.of(COS, BASED)) {
			args.addAll(List.of(prefix + ".client-config.http-protocol=http", prefix + ".client-config.http-proxy-ip=127.0.0.1",
					prefix + ".client-config.http-proxy-port=" + cos.port));
		}
		ctx = new SpringApplicationBuilder(CssSpringBootApplication.class).run(args.toArray(new String[0]));
		component = ctx.getBean(CssStoreSystemComponent.class);
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.close();
		cos.stop();
		// Deletes the local store's files only after the context has closed.
		FileSystemUtils.deleteRecursively(root);
	}

	@Test
	void localStoreWorksLikeFiles() throws Exception {
		// A null name gives files, the same instance as asking for it by name.
		IStoreSystem ss = component.getStoreSystem(null);
		assertSame(ss, component.getStoreSystem("files"));
		assertEquals(StoreSystemType.Local, ss.getType());
		IFile file = ss.getFile("docs/a.txt");
		assertFalse(file.exists());
		write(file, "hello");
		// The local file lands at the same relative path under the root directory.
		assertEquals("hello", Files.readString(root.resolve("docs/a.txt")));
		assertTrue(file.exists() && file.isFile() && !file.isDirectory());
		assertEquals(5, file.length());
		assertEquals("hello", read(file));
		assertTrue(file.lastModified() > 0);
		assertEquals("a.txt", file.getName());
		// Local parents have no trailing slash. docs's parent is the root, shown as /, and the
		// root's own parent file is null.
		assertEquals("docs", file.getParent());
		IFile docs = file.getParentFile();
		assertTrue(docs.isDirectory());
		assertEquals("/", docs.getParent());
		assertNull(docs.getParentFile().getParentFile());
		assertTrue(ss.getFile("docs/sub/deeper").mkdirs());
		// mkdirs created sub under docs, so listing docs gives both the file and the directory.
		assertEquals(List.of("a.txt", "sub"), sorted(docs.list()));
		assertEquals(List.of("docs/a.txt", "docs/sub"), paths(docs.listFiles()));
		assertTrue(file.delete());
		assertFalse(file.exists());
	}

	@Test
	void cosStoreWorksThroughTheStandIn() throws Exception {
		IStoreSystem ss = component.getStoreSystem("objects");
		assertEquals(StoreSystemType.Cos, ss.getType());
		IFile file = ss.getFile("docs/a.txt");
		assertFalse(file.exists());
		// A missing object gives a null stream rather than an exception.
		assertNull(file.getInputStream());
		write(file, "hello");
		assertTrue(file.exists() && file.isFile() && !file.isDirectory());
		assertEquals(5, file.length());
		assertEquals("hello", read(file));
		assertEquals("hello", read(file)); // each read gets a stream of its own
		assertTrue(file.lastModified() > 0);
		assertEquals("a.txt", file.getName());
		// COS directory paths keep their trailing slash, so the parent is docs/.
		assertEquals("docs/", file.getParent());
		IFile docs = file.getParentFile();
		// mkdirs still returns true even though docs/ already exists as a prefix.
		assertTrue(docs.isDirectory() && docs.mkdirs());
		write(docs, ""); // the directory's own placeholder object, as consoles make it
		write(ss.getFile("docs/sub/b.txt"), "b");
		// Listed names keep their first letter, and the placeholder is no child of its directory.
		assertEquals(List.of("a.txt", "sub/"), sorted(docs.list()));
		assertEquals(List.of("docs/a.txt", "docs/sub/"), paths(docs.listFiles()));
		assertTrue(paths(ss.getFile("/").listFiles()).contains("docs/"));
		assertTrue(file.delete());
		assertFalse(file.exists());
		// Deleting an object that is already gone returns false.
		assertFalse(file.delete());
	}

	@Test
	void cosDeleteAndLastModifiedLeaveNoConnectionTaken() throws Exception {
		IStoreSystem ss = component.getStoreSystem("objects"); // a pool of two connections
		write(ss.getFile("pool.txt"), "p");
		// Three rounds of lastModified, write and delete need more than two connections in turn. A
		// call that held on to its connection would leave later calls waiting out the 2000
		// connection-request timeout.
		for (int i = 0; i < 3; i++) {
			assertTrue(ss.getFile("pool.txt").lastModified() > 0);
			write(ss.getFile("pool" + i + ".txt"), "p");
			assertTrue(ss.getFile("pool" + i + ".txt").delete());
		}
	}

	@Test
	void cosStoreUnderARootPathListsPathsBelowIt() throws Exception {
		IStoreSystem based = component.getStoreSystem("based");
		write(based.getFile("d/e.txt"), "e");
		// Written through based, the object sits under base/ in the shared bucket, where objects
		// can see it.
		assertTrue(component.getStoreSystem("objects").getFile("base/d/e.txt").exists());
		// based still lists paths relative to its root, without the base/ prefix.
		assertEquals(List.of("d/e.txt"), paths(based.getFile("d/").listFiles()));
		assertEquals(List.of("d/"), paths(based.getFile("/").listFiles()));
	}

	@Test
	void bucketsAreMappedAndCosFallsBackToTheDefaultBucket() throws Exception {
		IStoreSystem local = component.getStoreSystem("files");
		// Local buckets are folders under the root: media maps to media-dir, and an unmapped name
		// such as other is used as is.
		write(local.getBucketFile("media", "m.txt"), "m");
		write(local.getBucketFile("other", "o.txt"), "o");
		assertTrue(Files.isRegularFile(root.resolve("media-dir/m.txt")));
		assertTrue(Files.isRegularFile(root.resolve("other/o.txt")));

		IStoreSystem ss = component.getStoreSystem("objects");
		write(ss.getFile("x.txt"), "x");
		// For COS, naming the configured bucket or giving a blank name both reach the default
		// bucket where x.txt was written.
		assertEquals("x", read(ss.getBucketFile("store-1250000000", "x.txt")));
		assertEquals("x", read(ss.getBucketFile(" ", "x.txt")));
		// pics maps to its own bucket, so y.txt is in pics-1250000000 and absent from the default
		// one.
		write(ss.getBucketFile("pics", "y.txt"), "y");
		assertEquals("y", read(ss.getBucketFile("pics-1250000000", "y.txt")));
		assertFalse(ss.getFile("y.txt").exists());
	}

	@Test
	void listingWithFilters() throws Exception {
		// The same filters must give the same results on the local and the COS store, and name
		// tags each failure with the store.
		for (String name : List.of("files", "objects")) {
			IStoreSystem ss = component.getStoreSystem(name);
			String dir = "filtered/";
			for (String f : List.of("a.txt", "b.log", "c.txt")) {
				write(ss.getFile(dir + f), f);
			}
			IFile parent = ss.getFile(dir);
			assertEquals(List.of(dir + "a.txt", dir + "c.txt"), paths(parent.listFiles(f -> f.getName().endsWith(".txt"))), name);
			assertEquals(List.of("b.log"), sorted(parent.list((d, n) -> n.endsWith(".log"))), name);
		}
	}

	static void write(IFile file, String text) throws Exception {
		try (OutputStream out = file.getOutputStream()) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(IFile file) throws Exception {
		try (InputStream in = file.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sorting keeps listing order out of the comparisons.
	 */
	private static List<String> sorted(String[] names) {
		return Stream.of(names).sorted().collect(Collectors.toList());
	}

	/**
	 * Compares full paths in sorted order, since listings need not come back ordered.
	 */
	private static List<String> paths(List<IFile> files) {
		return files.stream().map(IFile::getPath).sorted().collect(Collectors.toList());
	}
}
