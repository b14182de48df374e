/*
 * Checks that the session holder keeps one session per thread and creates it on demand. It also
 * checks that a session made on another thread can copy data from an existing session or share it.
 */
package com.zaldavan.springframework.core.common.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class CssSessionHolderTest {

	@Test
	void sessionIsPerThreadAndLoadsFromAnother() throws Exception {
		CssSessionHolder.clear();
		assertNull(CssSessionHolder.get(false));
		CssSession main = CssSessionHolder.get(true, "s1");
		// Once a session exists, get with another id returns that same session and keeps its first
		// id.
		assertSame(main, CssSessionHolder.get(true, "other"));
		assertEquals("s1", main.getSessionId());
		main.setSystemData(new ConcurrentHashMap<>());
		main.getSystemData().put("token", "t");
		main.setUserId("u");

		// The pool thread has no session yet, so a new one with a generated 32-character id is
		// created. clear then leaves that thread without a session.
		CssSession child = CompletableFuture.supplyAsync(() -> {
			CssSession s = CssSessionHolder.get(true);
			s.loadData(main);
			CssSessionHolder.clear();
			return s;
		}).get();
		assertEquals(32, child.getSessionId().length());
		assertEquals("t", child.getSystemData().get("token"));
		// loadData brought over the system data but not the user id or business data. loadSession
		// later adds the user id and the very same system-data map.
		assertNull(child.getUserId());
		assertNull(child.getBizData());
		child.loadSession(main);
		assertEquals("u", child.getUserId());
		assertSame(main.getSystemData(), child.getSystemData());

		CssSessionHolder.clear();
		assertNull(CssSessionHolder.get(false));
	}
}
