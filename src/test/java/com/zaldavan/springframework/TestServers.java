/*
 * Starts real redis, etcd and MariaDB processes for tests, plus a Java source-file server run with
 * the same `java` as this JVM, each in its own temporary directory and logging to `server.log`.
 * The `Server` constructor launches the command and polls a readiness check every 50 ms for up to
 * 60 seconds. If the check fails, it reads the log, stops the process and throws. The shared
 * redis, etcd and MariaDB instances are created lazily under the class lock and replaced when
 * their process has died. `RUNNING` holds every started server so the shutdown hook can stop what
 * tests leave behind. `call` turns any exception into an `IllegalStateException`.
 */
package com.zaldavan.springframework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

/** Real redis, etcd and MariaDB servers on free 127.0.0.1 ports, started on demand and killed at JVM exit. */
public final class TestServers {
	/**
	 * Concurrent set, because servers are added and removed from test threads and from the
	 * shutdown hook.
	 */
	private static final Set<Server> RUNNING = ConcurrentHashMap.newKeySet();
	/**
	 * MariaDB refuses to run as root without `--user=root`, so this is appended to both the
	 * install and the server commands only when the JVM user is root.
	 */
	private static final List<String> AS_ROOT = "root".equals(System.getProperty("user.name")) ? List.of("--user=root") : List.of();
	private static Server redis, etcd, mariadb;

	static {
		// Iterates over a copy, because `Server.stop` removes each server from `RUNNING` while the
		// loop runs.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> new ArrayList<>(RUNNING).forEach(Server::stop)));
	}

	public static int freePort() {
		// Port 0 lets the OS choose a port. The socket is closed on return, so the port was only
		// known to be free at that moment.
		return bind(0);
	}

	/**
	 * With a fixed port, the bind fails and `call` throws `IllegalStateException` when something
	 * already listens there. `startRedis` relies on this.
	 */
	private static int bind(int port) {
		return call(() -> {
			try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				return socket.getLocalPort();
			}
		});
	}

	public static synchronized Server redis() {
		// Returns the cached instance while its process lives; otherwise starts a new one on a
		// fresh port.
		return redis != null && redis.process.isAlive() ? redis : (redis = startRedis(freePort()));
	}

	/** The COS stand-in {@code stubs/CosStubServer.java}, storing under its own directory. */
	public static Server startCos() {
		// The stub gets its port and a `data` directory inside the server's temp directory as
		// arguments. It is ready as soon as a TCP connect succeeds.
		int port = freePort();
		Path dir = tempDir("cos");
		String java = ProcessHandle.current().info().command().orElse("java");
		return new Server(port, "127.0.0.1:" + port, dir, List.of(java, Paths.get("stubs/CosStubServer.java").toAbsolutePath().toString(),
				"" + port, dir.resolve("data").toString()), () -> {
					try (Socket socket = new Socket()) {
						socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
						return true;
					}
				});
	}

	/** An own redis instance, e.g. with {@code --requirepass x}, or on the port of a stopped one. */
	public static Server startRedis(int port, String... extraArgs) {
		bind(port); // else a busy port would answer PING for the failed instance
		// `--save ""` and `--appendonly no` turn off persistence. `--dir .` points at the process
		// working directory, which is the server's temp directory. `extraArgs` are appended after
		// these options.
		List<String> cmd = new ArrayList<>(List.of(bin("redis-server"), "--bind", "127.0.0.1", "--port", "" + port, "--save", "", "--appendonly", "no", "--dir", "."));
		cmd.addAll(List.of(extraArgs));
		return new Server(port, "127.0.0.1:" + port, tempDir("redis"), cmd, () -> {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				socket.setSoTimeout(1000);
				socket.getOutputStream().write("PING\r\n".getBytes(StandardCharsets.US_ASCII));
				// Only the first reply byte is read: `+` for `+PONG`, `-` for an error reply.
				int reply = socket.getInputStream().read();
				return reply == '+' || reply == '-'; // -NOAUTH also means it is up
			}
		});
	}

	public static synchronized Server etcd() {
		if (etcd == null || !etcd.process.isAlive()) {
			// etcd needs a client port and a separate peer port.
			int port = freePort(), peerPort = freePort();
			String client = "http://127.0.0.1:" + port, peer = "http://127.0.0.1:" + peerPort;
			Path dir = tempDir("etcd");
			// A single-member cluster named `default` whose only peer is itself.
			etcd = new Server(port, "127.0.0.1:" + port, dir, List.of(bin("etcd"), "--data-dir", dir.resolve("data").toString(),
					"--listen-client-urls", client, "--advertise-client-urls", client, "--listen-peer-urls", peer,
					"--initial-advertise-peer-urls", peer, "--initial-cluster", "default=" + peer), () -> {
						HttpURLConnection http = (HttpURLConnection) new URL(client + "/health").openConnection();
						http.setConnectTimeout(1000);
						http.setReadTimeout(1000);
						try (InputStream in = http.getInputStream()) {
							// Ready once the `/health` body contains `true`; connection errors
							// while starting count as not ready.
							return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("true");
						}
					});
		}
		return etcd;
	}

	/** Database {@code css}, user root with an empty password. */
	public static synchronized Server mariadb() {
		if (mariadb == null || !mariadb.process.isAlive()) {
			Path dir = tempDir("mariadb");
			String data = "--datadir=" + dir.resolve("data");
			// The data directory is initialised first by `mariadb-install-db`, with
			// `--no-defaults` so no system option files are read.
			List<String> install = new ArrayList<>(List.of(bin("mariadb-install-db"), "--no-defaults", data, "--auth-root-authentication-method=normal", "--skip-test-db"));
			install.addAll(AS_ROOT);
			// Waits for the installer's exit code; on non-zero it throws with `install.log`, which
			// holds its merged stdout and stderr.
			if (call(() -> start(install, dir, "install.log").waitFor()) != 0) {
				throw new IllegalStateException(install + " failed:\n" + read(dir.resolve("install.log")));
			}
			int port = freePort();
			// Socket and pid file are put in the temp directory so the server writes nothing to
			// system paths.
			List<String> cmd = new ArrayList<>(List.of(bin("mariadbd"), "--no-defaults", data, "--port=" + port, "--bind-address=127.0.0.1",
					"--socket=" + dir.resolve("mysqld.sock"), "--pid-file=" + dir.resolve("mysqld.pid")));
			cmd.addAll(AS_ROOT);
			mariadb = new Server(port, "jdbc:mariadb://127.0.0.1:" + port + "/css", dir, cmd, () -> {
				// Readiness connects without a database and creates `css`, so a ready server
				// always has the database the stored URL names; repeated probes are harmless
				// because of `IF NOT EXISTS`.
				try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/", "root", "")) {
					c.createStatement().execute("CREATE DATABASE IF NOT EXISTS css");
					return true;
				}
			});
		}
		return mariadb;
	}

	/** Runs the statements on database {@code css} of {@link #mariadb()}. */
	public static void sql(String... statements) {
		call(() -> {
			// Opens a new connection per call, starting MariaDB if needed. Statements run in
			// order, and the first failure stops the rest and is rethrown wrapped.
			try (Connection c = DriverManager.getConnection(mariadb().url(), "root", ""); Statement s = c.createStatement()) {
				for (String sql : statements) {
					s.execute(sql);
				}
			}
			return null;
		});
	}

	/** Drops and creates the cache config table from the shipped {@code sql/t_xt_hcbxx.sql}. */
	public static void createCacheConfigTable() {
		String schema = call(() -> {
			try (InputStream in = TestServers.class.getResourceAsStream("/sql/t_xt_hcbxx.sql")) {
				// Trims the script and drops one trailing semicolon so it runs as a single
				// statement through JDBC.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().replaceAll(";$", "");
			}
		});
		sql("DROP TABLE IF EXISTS t_xt_hcbxx", schema);
	}

	private static String bin(String name) {
		// Directories on `PATH` are searched first, then the fixed sbin/bin fallbacks; the first
		// executable match wins.
		return Stream.concat(Stream.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)), Stream.of("/usr/sbin", "/usr/bin", "/sbin"))
				.map(d -> Paths.get(d, name)).filter(Files::isExecutable).findFirst().map(Path::toString)
				.orElseThrow(() -> new IllegalStateException(name + " not found: apt-get install redis-server etcd-server mariadb-server"));
	}

	private static Process start(List<String> cmd, Path dir, String log) throws IOException {
		// Runs in `dir` with stderr merged into the log file, so the log holds all output.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
	}

	private static Path tempDir(String name) {
		return call(() -> Files.createTempDirectory("test-" + name));
	}

	private static String read(Path file) {
		return call(() -> new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	/**
	 * Checked and unchecked exceptions alike come out as `IllegalStateException` with the original
	 * as cause.
	 */
	private static <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static final class Server {
		public final int port;
		private final String url;
		private final Path dir;
		private final Process process;

		/**
		 * The process is added to `RUNNING` before the wait, so the shutdown hook kills it even
		 * while still starting. The loop ends on the first `true` from `ready`, at the 60-second
		 * deadline, or when the process exits; probe exceptions count as not ready.
		 */
		Server(int port, String url, Path dir, List<String> cmd, Callable<Boolean> ready) {
			this.port = port;
			this.url = url;
			this.dir = dir;
			process = call(() -> start(cmd, dir, "server.log"));
			RUNNING.add(this);
			for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); System.nanoTime() < end && process.isAlive();) {
				try {
					if (ready.call()) {
						return;
					}
				} catch (Exception notYetUp) {
				}
				LockSupport.parkNanos(50_000_000);
			}
			// The log is read before `stop`, because `stop` deletes the directory holding it.
			String log = read(dir.resolve("server.log"));
			stop();
			throw new IllegalStateException(cmd + " did not start:\n" + log);
		}

		/** {@code 127.0.0.1:port} for redis and etcd, the JDBC URL of database {@code css} for MariaDB. */
		public String url() {
			return url;
		}

		/** Kills the server, waits for it and deletes its directory. */
		public void stop() {
			// Asks the process to end, waits up to 30 seconds, then kills it forcibly and waits up
			// to another 30.
			process.destroy();
			call(() -> process.waitFor(30, TimeUnit.SECONDS) || process.destroyForcibly().waitFor(30, TimeUnit.SECONDS));
			RUNNING.remove(this);
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order puts children before their parents, so each directory is empty
				// when its turn comes; failed deletes are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (IOException | UncheckedIOException ignored) {
			}
		}
	}
}
