package com.zaldavan.springframework.core.lock;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.lock.impl.AbsCssLockImpl;
import com.zaldavan.springframework.core.lock.impl.LockInfo;
import com.zaldavan.springframework.core.lock.impl.redis.RedisInnerSupports;
import com.zaldavan.springframework.core.redis.CssRedisComponent;

class RedisLockTest extends AbsCssLockComponentTest {

	RedisLockTest() {
		super("--css.redis.r1.url=" + TestServers.redis().url(), "--css.lock.redis=r1");
	}

	@Override
	LockInfo info(ICssLock lock) {
		return RedisInnerSupports.findLockInfoByLockInnerKey(((AbsCssLockImpl) lock).getLockInnerKey(), ctx.getBean(CssRedisComponent.class).getRedisClient("r1"));
	}
}
