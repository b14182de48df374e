/*
 * Exercises the JSON, date, file-type, digest and Base64 utilities with small fixed inputs and
 * their expected outputs, including the failure cases that must surface as CssException.
 */
package com.zaldavan.springframework.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.utils.CssFileUtils.FileType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class CssUtilsTest {

	/**
	 * Public fields with no accessors, so the JSON mapper has to bind the fields directly.
	 */
	public static class Bean {
		public String name;
		public Date when;
		public List<Integer> nums;
	}

	@Test
	void jsonRoundTripsWithDatesAsMillisOrPattern() {
		Bean b = new Bean();
		b.name = "甲";
		b.when = CssDateUtils.parseDate("yyyy-MM-dd HH:mm:ss", "2024-03-05 10:20:30");
		b.nums = Arrays.asList(1, 2);
		// Without a pattern, the Date is written as epoch milliseconds, which is the number the
		// next assertion looks for.
		String millis = CssJsonUtils.toJson(b);
		assertTrue(millis.contains("\"when\":" + b.when.getTime()), millis);
		String text = CssJsonUtils.toJson(b, "yyyy-MM-dd HH:mm:ss");
		assertTrue(text.contains("\"when\":\"2024-03-05 10:20:30\""), text);
		// Renaming the key to "NAME" and still getting the name back means property names are
		// matched without regard to case.
		Bean back = CssJsonUtils.toObject(text.replace("\"name\"", "\"NAME\""), Bean.class, "yyyy-MM-dd HH:mm:ss");
		assertEquals("甲", back.name);
		assertEquals(b.when, back.when);
		assertEquals(b.when, CssJsonUtils.toObject(millis, Bean.class).when);

		assertEquals(List.of(b.when), CssJsonUtils.toList("[\"2024-03-05 10:20:30\"]", Date.class, "yyyy-MM-dd HH:mm:ss"));
		// The duplicate 2 in the input collapses, so [1,2,2] becomes {1,2}.
		assertEquals(Set.of(1, 2), CssJsonUtils.toSet("[1,2,2]", Integer.class));
		Map<String, Bean> map = CssJsonUtils.toMap("{\"k\":" + millis + ",\"x\":null}", String.class, Bean.class);
		// Copying the key set into a list asserts document order k then x, and that the
		// null-valued key x is kept.
		assertEquals(List.of("k", "x"), List.copyOf(map.keySet()));
		assertEquals(List.of(1, 2), map.get("k").nums);
		// Each element comes back as its own raw JSON text, whether it is an object, an array or a
		// string.
		assertArrayEquals(new String[] { "{\"a\":1}", "[2]", "\"s\"" }, CssJsonUtils.toJsonArray("[{\"a\":1},[2],\"s\"]"));
		// Only a top-level array is accepted, so an object is refused.
		assertThrows(CssException.class, () -> CssJsonUtils.toJsonArray("{\"a\":1}"));
		assertThrows(CssException.class, () -> CssJsonUtils.toObject("{", Bean.class));
	}

	@Test
	void datesConvertBetweenTypes() {
		Date d = CssDateUtils.parseDate("yyyy-MM-dd", "2024-02-29");
		assertEquals(LocalDate.of(2024, 2, 29), CssDateUtils.toLocalDate(d));
		// The test expects a pattern without a zone and the LocalDate conversion to agree on the
		// start of that leap day.
		assertEquals(CssDateUtils.toMillSeconds(LocalDate.of(2024, 2, 29)), d.getTime());
		// Only the date was parsed, so the hours and minutes print as 00:00.
		assertEquals("2024/02/29 00:00", CssDateUtils.format("yyyy/MM/dd HH:mm", d));
		assertEquals(d.getTime(), CssDateUtils.toMillSeconds(CssDateUtils.toZonedDateTime(d)));
		// The explicit +0800 offset makes this value independent of the JVM's default zone.
		assertEquals(1577808000000L, CssDateUtils.parseDate("yyyy-MM-dd HH:mm:ss Z", "2020-01-01 00:00:00 +0800").getTime());
	}

	@Test
	void fileTypeIsCheckedByMagicNumberAndWrongTypeIsRefused() {
		byte[] pdf = "%PDF-1.7\n".getBytes(StandardCharsets.US_ASCII);
		assertTrue(CssFileUtils.isFileType(pdf, FileType.PDF));
		assertFalse(CssFileUtils.isFileType(pdf, FileType.PNG));
		assertFalse(CssFileUtils.isFileType(pdf, null));
		// Two bytes that begin a JPEG header are expected not to count as a JPG.
		assertFalse(CssFileUtils.isFileType(new byte[] { (byte) 0xff, (byte) 0xd8 }, FileType.JPG));
	}

	@Test
	void securityDigestsAndBase64() {
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		byte[] sm3 = CssSecurityUtils.SM3.hash(abc);
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", CssHexUtils.encodeHexString(sm3, true));
		// hashTwice is checked against hashing the first digest again.
		assertArrayEquals(CssSecurityUtils.SM3.hash(sm3), CssSecurityUtils.SM3.hashTwice(abc));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CssSecurityUtils.md5String(abc));
		assertEquals(16, CssSecurityUtils.md5(abc).length);
		AtomicBoolean closed = new AtomicBoolean();
		ByteArrayInputStream in = new ByteArrayInputStream(abc) {
			@Override
			public void close() {
				closed.set(true);
			}
		};
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CssSecurityUtils.md5String(in, false));
		assertFalse(closed.get());
		// The stream was drained by the previous call, so this digest covers no bytes. Only its
		// 16-byte length and the close are checked.
		assertEquals(16, CssSecurityUtils.md5(in, true).length);
		assertTrue(closed.get());
		assertEquals("5Lit5paHIQ==", CssSecurityUtils.encodeBase64("中文!".getBytes(StandardCharsets.UTF_8)));
		assertEquals("中文!", new String(CssSecurityUtils.decodeBase64("5Lit5paHIQ=="), StandardCharsets.UTF_8));
	}
}
