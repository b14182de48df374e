package com.zaldavan.springframework.core.storesystem;

import com.zaldavan.springframework.TestServers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** The COS stand-in stubs/CosStubServer.java, run as a child process on a free loopback port. */
public final class CosStub implements AutoCloseable {

	public final int port = TestServers.freePort();
	public final Path dir;
	private final Process process;

	public CosStub() throws Exception {
		dir = Files.createTempDirectory("test-cos");
		String java = ProcessHandle.current().info().command().orElse("java");
		process = new ProcessBuilder(java, "stubs/CosStubServer.java", "" + port, dir.toString())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); process.isAlive(); Thread.sleep(100)) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				return;
			} catch (Exception notYetUp) {
				if (System.nanoTime() > end) {
					break;
				}
			}
		}
		close();
		throw new IllegalStateException("CosStubServer did not start");
	}

	/** The client-config settings that send a COS store of the given prefix to the stand-in. */
	public String[] clientConfig(String prefix) {
		return new String[] { prefix + ".client-config.http-protocol=http", prefix + ".client-config.http-proxy-ip=127.0.0.1",
				prefix + ".client-config.http-proxy-port=" + port };
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(30, TimeUnit.SECONDS);
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
