/*
 * Starts the cluster lock component: when css.lock configures etcd or redis it builds one lock
 * manager from the named client, preferring etcd, and then hands out locks through it. Without
 * either setting the component stays off and no manager exists. Each createLock call validates the
 * directory and name before delegating to the manager.
 */
package com.zaldavan.springframework.core.lock;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.etcd.CssEtcdComponent;
import com.zaldavan.springframework.core.lock.impl.AbsLockManager;
import com.zaldavan.springframework.core.lock.impl.LockInnerSupports;
import com.zaldavan.springframework.core.lock.impl.etcd.EtcdLockManager;
import com.zaldavan.springframework.core.lock.impl.redis.RedisLockManager;
import com.zaldavan.springframework.core.redis.CssRedisComponent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 集群锁组件
 */
@Component(CssLockComponent.NAME)
@EnableConfigurationProperties(CssLockProperties.class)
public class CssLockComponent extends AbsCssComponent {

	private static final CssLogger log = CssLogger.getLogger(CssLockComponent.class);

	public static final String NAME = "CssLockComponent";

	@Autowired
	private CssLockProperties lockProperties;

	/**
	 * Optional beans; start dereferences the one matching the configured backend, so that
	 * component must be present when its property is set.
	 */
	@Autowired(required = false)
	@Qualifier("CssEtcdComponent")
	private CssEtcdComponent etcdManager;
	
	@Autowired(required = false)
	@Qualifier("CssRedisComponent")
	private CssRedisComponent redisManager;
	
	/**
	 * Set only by start; null until then or when locking is disabled.
	 */
	private AbsLockManager lockManager;


	@Override
	public void start() throws Exception {
		if (!lockProperties.isEnabled()){return;} //没有配置锁，相当于关闭锁组件
		
		//优先使用etcd，其次使用redis
		if (lockProperties.getEtcd() != null) {
			lockManager = new EtcdLockManager(etcdManager.getClient(lockProperties.getEtcd()));
		} else if (lockProperties.getRedis() != null) {
			lockManager = new RedisLockManager(redisManager.getRedisClient(lockProperties.getRedis()));
		}
		if (lockManager == null) {
			throw new CssException("没有配置etcd或redis");
		}
		
		log.info("Lock Component Started");
	}
	
	//创建锁
	public ICssLock createLock(String[] directory,String name,String description) {
		// Needs start to have run with a backend configured, otherwise the manager is null;
		// invalid names fail in this check first.
		LockInnerSupports.check(directory,name);
		return lockManager.createLock(directory,name,description);
	}

	@Override
	public void stop() throws Exception {
		if (lockProperties.isEnabled()) {
			log.info("Lock Component Stoped");
		}
	}

	@Override
	public String getName() {
		return NAME;
	}


	
}
