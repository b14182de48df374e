/*
 * Runs the shared lock component tests against an etcd server named e1. It also checks that a held
 * lock's key is bound to a lease granted for 30 seconds.
 */
package com.zaldavan.springframework.core.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.etcd.CssEtcdComponent;
import com.zaldavan.springframework.core.lock.impl.LockInfo;
import com.zaldavan.springframework.core.lock.impl.etcd.EtcdInnerSupports;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.options.LeaseOption;

import org.junit.jupiter.api.Test;

class EtcdLockTest extends AbsCssLockComponentTest {

	EtcdLockTest() {
		super("--css.etcd.e1.url=" + TestServers.etcd().url(), "--css.lock.etcd=e1");
	}

	@Override
	LockInfo info(ICssLock lock) {
		// Feeds the inherited info hook by reading the lock record from etcd through the e1
		// client, using the lock's directory and name.
		return EtcdInnerSupports.findLockInfo(lock.getDirectory(), lock.getName(), ctx.getBean(CssEtcdComponent.class).getClient("e1"));
	}

	@Test
	void theLeaseOfAHeldLockLastsThirtySeconds() throws Exception {
		ICssLock lock = ctx.getBean(CssLockComponent.class).createLock(null, "lease", null);
		assertTrue(lock.tryLock(5));
		try {
			Client client = ctx.getBean(CssEtcdComponent.class).getClient("e1");
			// The lock id is the etcd key, and its first key-value carries the lease id that the
			// lease client is then asked about.
			long lease = client.getKVClient().get(EtcdInnerSupports.toByteSequence(lock.getLockId())).get().getKvs().get(0).getLease();
			assertEquals(30, client.getLeaseClient().timeToLive(lease, LeaseOption.DEFAULT).get().getGrantedTTL());
		} finally {
			lock.unlock();
		}
	}
}
