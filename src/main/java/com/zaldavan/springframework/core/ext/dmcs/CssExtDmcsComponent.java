/*
 * Builds a Jedis pool and a CssRedisClient from the css.dmcs redis map at startup. By default it
 * then joins a Redis-backed cluster so cache refresh events reach this instance. start does
 * nothing when the map is absent or empty, and getRedisClient then returns null. Cluster setup
 * uses redisClient, so initRedis must run first. stop closes the pool and drops the client
 * reference.
 */
package com.zaldavan.springframework.core.ext.dmcs;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.cluster.base.AbsCssCluster;
import com.zaldavan.springframework.core.cluster.base.AbsCssClusterMember;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterMemberRedisImpl;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterRedisImpl;
import com.zaldavan.springframework.core.ext.dmcs.service.refresh.CssDmcsCacheRefreshClusterEventProcessor;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.core.redis.support.JedisSupport;
import com.zaldavan.springframework.utils.CssSystemUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPool;

@Component(CssExtDmcsComponent.NAME)
@ConditionalOnClass(JedisPool.class)
@EnableConfigurationProperties(value = { CssDmcsRedisProperties.class })
public class CssExtDmcsComponent extends AbsCssComponent {
    private static final Logger LOG = LoggerFactory.getLogger(CssExtDmcsComponent.class);
    public static final String NAME = "CssExtDmcsComponent";

    @Autowired
    private CssDmcsRedisProperties dmcsProperties;
    @Autowired
    private CssEnvInfo envInfo;

    private JedisPool pool;
    private CssRedisClient redisClient;

    private AbsCssCluster cluster;
    private AbsCssClusterMember self;

    @Override
    public void start() throws Exception {
        if (dmcsProperties == null) {
            return;
        }
        // The same empty check as in buildCssRedisProperties, so the null that method returns for
        // an empty map never reaches buildJedisPool.
        if (dmcsProperties.getRedis() == null || dmcsProperties.getRedis().isEmpty()) {
            return;
        }

        initRedis();

        if (dmcsProperties.startClusterListen) {
            LOG.info("Dmcs clusterListener Started");
            startClusterListen();
        }
        LOG.info("Dmcs Component Started");
    }

    private void initRedis() {
        pool = JedisSupport.buildJedisPool(dmcsProperties.buildCssRedisProperties());
        redisClient = new CssRedisClient(pool);
    }

    public CssRedisClient getRedisClient() {
        return redisClient;
    }

    public CssDmcsRedisProperties getDmcsProperties() {
        return dmcsProperties;
    }

	public void startClusterListen() throws Exception {
		String clusterName = envInfo.getApplicationName();
		String instanceId = clusterName + ":" + CssSystemUtils.getLocalIp() + ":" + envInfo.getPort();

		cluster = new CssClusterRedisImpl(clusterName, instanceId, redisClient);
		self = new CssClusterMemberRedisImpl(instanceId, clusterName, redisClient);
		// The processor is looked up from the Spring context here, so it must be a registered
		// bean. Adding it before startListenClusterEvent puts it in place before listening begins.
		cluster.addClusterEventProcessor(
				envInfo.getContext().getBean(CssDmcsCacheRefreshClusterEventProcessor.class));
		cluster.startListenClusterEvent();
		// The member registers itself only after the cluster listener is running.
		self.registerSelf();
	}

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void stop() throws Exception {
        if (pool != null) {
            pool.close();
        }
        // cluster and self are left as they are; only the pool is closed and the client reference
        // cleared.
        redisClient = null;
        LOG.info("Dmcs Component Stoped");
    }
}
