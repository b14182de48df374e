/*
 * Checks that a COS-backed store keeps written bytes in memory up to a size threshold, then spills
 * them to a temporary file that is uploaded and deleted when the stream closes. The test runs
 * against a local stub server and counts prefixed entries in the JVM temp directory to see where
 * the bytes are.
 */
package com.zaldavan.springframework.core.storesystem.impl.cos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.storesystem.base.IFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CosStoreSystemTest {

	@Test
	void aLargeObjectGoesThroughATempFileAndIsUploadedOnClose() throws Exception {
		TestServers.Server stub = TestServers.startCos();
		try {
			CosStoreProperties props = new CosStoreProperties();
			props.setName("big");
			props.setRegion("ap-test");
			props.setBucket("big-1250000000");
			props.setAk("ak");
			props.setSk("sk");
			// Plain HTTP through a proxy at the stub's port sends the SDK's requests to the local
			// server.
			props.setClientConfig(Map.of("http-protocol", "http", "http-proxy-ip", "127.0.0.1", "http-proxy-port", "" + stub.port));
			CosStoreSystem ss = new CosStoreSystem(props);
			// Lowered so that the 5000-byte payload crosses it: the first 1000 bytes stay under
			// 1024, and 1000 + 4000 = 5000 goes over.
			ss.bigObjectThreshold = 1024;
			byte[] data = new byte[5000];
			new Random(1).nextBytes(data);
			IFile file = ss.getFile("big.bin");
			try {
				int tempFiles = tempFiles();
				try (OutputStream out = file.getOutputStream()) {
					out.write(data, 0, 1000);
					assertEquals(tempFiles, tempFiles(), "within the threshold the bytes stay in memory");
					out.write(data, 1000, 4000);
					assertEquals(tempFiles + 1, tempFiles(), "over the threshold they go to a temp file");
					assertFalse(file.exists(), "nothing is uploaded before close");
				}
				assertEquals(tempFiles, tempFiles(), "close deletes the temp file");
				assertEquals(5000, file.length());
				try (InputStream in = file.getInputStream()) {
					assertArrayEquals(data, in.readAllBytes());
				}
				assertTrue(file.delete());
			} finally {
				ss.close();
			}
		} finally {
			stub.stop();
		}
	}

	private static int tempFiles() {
		// list returns null when the temp path is not a readable directory, which counts here as
		// no files.
		String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("css-deffered-"));
		return names == null ? 0 : names.length;
	}
}
