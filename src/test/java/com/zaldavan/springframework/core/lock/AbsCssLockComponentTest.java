/*
 * Lock rules shared by backend test subclasses. Each subclass passes its backend settings to the
 * constructor and reads the stored LockInfo back its own way. The PER_CLASS lifecycle lets the
 * non-static start and stop run once, so one context serves all tests. The tests cover waiting and
 * wake-up, the stored lock details, refusal of unlock by a non-holder, slashes in names, the
 * default directory, and names that share a prefix.
 */
package com.zaldavan.springframework.core.lock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.core.boot.CssSpringBootApplication;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.common.session.CssSession;
import com.zaldavan.springframework.core.common.session.CssSessionHolder;
import com.zaldavan.springframework.core.lock.impl.LockInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** The lock rules, run by {@link RedisLockTest} and {@link EtcdLockTest} against their backend. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class AbsCssLockComponentTest {
	private final String[] args;
	protected ConfigurableApplicationContext ctx;
	private CssLockComponent locks;

	AbsCssLockComponentTest(String... css) {
		// The two fixed settings come first and the backend settings follow. For example,
		// ("--x=1") gives port 0, the name lock-test, then "--x=1". The server-name check relies
		// on the lock-test name.
		args = new String[css.length + 2];
		args[0] = "--server.port=0";
		args[1] = "--spring.application.name=lock-test";
		System.arraycopy(css, 0, args, 2, css.length);
	}

	/** The holder's LockInfo as the backend stores it. */
	abstract LockInfo info(ICssLock lock);

	@BeforeAll
	void start() {
		ctx = new SpringApplicationBuilder(CssSpringBootApplication.class).run(args);
		locks = ctx.getBean(CssLockComponent.class);
	}

	@AfterAll
	void stop() {
		ctx.close();
	}

	@Test
	void secondWaitsWhileFirstHoldsAndGetsItAfterUnlock() throws Exception {
		// The same directory and name make a and b contend for one lock, each with its own lock
		// id.
		ICssLock a = locks.createLock(new String[] { "t" }, "c", "first"), b = locks.createLock(new String[] { "t" }, "c", "second");
		assertTrue(a.tryLock(5));
		assertTrue(a.isLocked());
		// checkLock returns the current holder's lock id, and null when the lock is free.
		assertEquals(a.getLockId(), b.checkLock());
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			long t0 = System.nanoTime();
			// b tries from another thread while a is held on this one, and gives up after its
			// 1-second wait, checked as at least 900 ms elapsed.
			assertFalse(other.submit(() -> b.tryLock(1, TimeUnit.SECONDS)).get(20, TimeUnit.SECONDS));
			assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(900));
			assertFalse(b.isLocked());
			Future<Boolean> waiting = other.submit(() -> b.tryLock(20, TimeUnit.SECONDS));
			// After 1.5 s, the 20-second wait is still blocked while a holds the lock.
			Thread.sleep(1500);
			assertFalse(waiting.isDone());
			long t1 = System.nanoTime();
			assertTrue(a.unlock());
			assertTrue(waiting.get(30, TimeUnit.SECONDS));
			// woken by the unlock, not by the 5 s retry of the Redis lock
			assertTrue(System.nanoTime() - t1 < TimeUnit.SECONDS.toNanos(3), "waiter woke late");
			assertFalse(a.isLocked());
			assertEquals(b.getLockId(), a.checkLock());
			assertTrue(b.unlock());
			// Once b releases, nobody holds the lock, so a can take it again with lock().
			assertNull(a.checkLock());
			assertTrue(a.lock());
			assertTrue(a.unlock());
		} finally {
			other.shutdownNow();
		}
	}

	@Test
	void lockInfoIsStoredAndReadBack() {
		// The session's id and user id must appear in the stored lock info. The finally clear
		// keeps this thread's session from reaching other tests.
		CssSession session = CssSessionHolder.get(true);
		session.setUserId("user-1");
		try {
			ICssLock a = locks.createLock(new String[] { "i", "j" }, "info", "desc");
			assertTrue(a.tryLock(5, TimeUnit.SECONDS));
			try {
				LockInfo info = info(a);
				assertArrayEquals(new String[] { "i", "j" }, info.getDirectory());
				assertEquals("info", info.getName());
				assertEquals("desc", info.getDescription());
				assertEquals("user-1", info.getUserId());
				assertEquals(session.getSessionId(), info.getSessionId());
				assertTrue(info.getServerName().startsWith("lock-test:"), info.getServerName());
				// The stored thread id is that of the thread that took the lock.
				assertEquals(Thread.currentThread().getId(), info.getThreadId());
				assertTrue(info.getCreateTime() > 0);
				assertEquals(a.getLockId(), info.getLockId());
			} finally {
				a.unlock();
			}
		} finally {
			CssSessionHolder.clear();
		}
	}

	@Test
	void unlockByNonHolderThrowsAndSlashIsRefused() {
		ICssLock a = locks.createLock(new String[] { "u" }, "n", null), b = locks.createLock(new String[] { "u" }, "n", null);
		// Unlock by a non-holder throws both while the lock is free and while a holds it, and a
		// stays the holder.
		assertThrows(CssException.class, b::unlock);
		assertTrue(a.tryLock(5));
		try {
			assertThrows(CssException.class, b::unlock);
			assertEquals(a.getLockId(), b.checkLock());
		} finally {
			a.unlock();
		}
		// A slash in a directory part or in the name is refused.
		assertThrows(RuntimeException.class, () -> locks.createLock(new String[] { "a/b" }, "n", null));
		assertThrows(RuntimeException.class, () -> locks.createLock(null, "a/b", null));
	}

	@Test
	void nullOrEmptyDirectoryIsDefaultAndNamesSharingAPrefixAreApart() {
		// Empty, null and {"default"} directories all address the same lock.
		ICssLock empty = locks.createLock(new String[0], "d", null);
		assertTrue(empty.tryLock(5));
		try {
			assertEquals(empty.getLockId(), locks.createLock(null, "d", null).checkLock());
			assertEquals(empty.getLockId(), locks.createLock(new String[] { "default" }, "d", null).checkLock());
		} finally {
			empty.unlock();
		}
		ICssLock xy = locks.createLock(new String[] { "p" }, "xy", null);
		assertTrue(xy.tryLock(5));
		try {
			// Holding xy does not hold x, so names that share a prefix stay separate locks.
			assertNull(locks.createLock(new String[] { "p" }, "x", null).checkLock());
		} finally {
			xy.unlock();
		}
	}
}
