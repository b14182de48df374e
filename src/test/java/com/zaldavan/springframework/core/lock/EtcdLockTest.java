package com.zaldavan.springframework.core.lock;

import com.zaldavan.springframework.TestServers;
import com.zaldavan.springframework.core.etcd.CssEtcdComponent;
import com.zaldavan.springframework.core.lock.impl.LockInfo;
import com.zaldavan.springframework.core.lock.impl.etcd.EtcdInnerSupports;

class EtcdLockTest extends AbsCssLockComponentTest {

	EtcdLockTest() {
		super("--css.etcd.e1.url=" + TestServers.etcd().url(), "--css.lock.etcd=e1");
	}

	@Override
	LockInfo info(ICssLock lock) {
		return EtcdInnerSupports.findLockInfo(lock.getDirectory(), lock.getName(), ctx.getBean(CssEtcdComponent.class).getClient("e1"));
	}
}
