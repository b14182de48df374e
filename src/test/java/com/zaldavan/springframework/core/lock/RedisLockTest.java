/*
 * Runs the shared lock component tests against a Redis server named r1. It also checks that
 * renewal of a held lock keeps going after one renewal fails.
 */
package com.zaldavan.springframework.core.lock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.lock.impl.AbsCssLockImpl;
import com.zaldavan.springframework.core.lock.impl.LockInfo;
import com.zaldavan.springframework.core.lock.impl.redis.RedisInnerSupports;
import com.zaldavan.springframework.core.redis.CssRedisComponent;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RedisLockTest extends AbsCssLockComponentTest {

	RedisLockTest() {
		super("--css.redis.r1.url=" + TestServers.redis().url(), "--css.lock.redis=r1");
	}

	@Override
	LockInfo info(ICssLock lock) {
		// Redis lock records are found by their inner key, which only the implementation class
		// exposes, hence the cast.
		return RedisInnerSupports.findLockInfoByLockInnerKey(((AbsCssLockImpl) lock).getLockInnerKey(), ctx.getBean(CssRedisComponent.class).getRedisClient("r1"));
	}

	@Test
	void renewalGoesOnAfterOneFailedRenewal() throws Exception {
		ICssLock lock = ctx.getBean(CssLockComponent.class).createLock(null, "renew", null);
		assertTrue(lock.tryLock(5));
		String key = ((AbsCssLockImpl) lock).getLockInnerKey();
		try (Jedis jedis = new Jedis("127.0.0.1", TestServers.redis().port)) {
			// At 9 s the key moves aside and a plain string takes its name, and at 11 s the
			// original comes back. Only one renewal fails, and the check at about 21 s shows
			// whether later renewals still ran.
			Thread.sleep(9000);
			jedis.rename(key, key + ".away");
			jedis.set(key, "x"); // the renewal at 10 s gets a WRONGTYPE error
			Thread.sleep(2000);
			jedis.rename(key + ".away", key);
			Thread.sleep(10000);
			// renewed again at 20 s: the key would otherwise have about 9 s left
			assertTrue(jedis.pttl(key) > 20000);
		} finally {
			lock.unlock();
		}
	}
}
