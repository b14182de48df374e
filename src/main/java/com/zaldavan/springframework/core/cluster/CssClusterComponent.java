/*
 * Spring component that joins this application instance to a cluster backed by either Redis or
 * etcd. start() does nothing unless the properties name a Redis or etcd connection. Otherwise
 * init() builds the instance id, creates the cluster and self-member objects for the chosen
 * backend, attaches the event processors collected by CssClusterEventClassProcessor, starts
 * listening for cluster events and registers this instance. stop() stops the listener, closes the
 * cluster and then unregisters the member.
 */
package com.zaldavan.springframework.core.cluster;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.cluster.base.AbsCssCluster;
import com.zaldavan.springframework.core.cluster.base.AbsCssClusterMember;
import com.zaldavan.springframework.core.cluster.impl.etcd.CssClusterEtcdImpl;
import com.zaldavan.springframework.core.cluster.impl.etcd.CssClusterEtcdPath;
import com.zaldavan.springframework.core.cluster.impl.etcd.CssClusterMemberEtcdImpl;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterMemberRedisImpl;
import com.zaldavan.springframework.core.cluster.impl.redis.CssClusterRedisImpl;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.etcd.CssEtcdComponent;
import com.zaldavan.springframework.core.redis.CssRedisComponent;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.utils.CssSystemUtils;

import io.etcd.jetcd.Client;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * 集群管理对象
 * 
 * @ClassName: CssClusterComponent
 */
@Component(CssClusterComponent.NAME)
@DependsOn({ "CssScannerComponent", "CssEtcdComponent", "CssRedisComponent" })
@EnableConfigurationProperties(CssClusterProperties.class)
public class CssClusterComponent extends AbsCssComponent
{
    private static final CssLogger log = CssLogger.getLogger(CssClusterComponent.class);
    
    public final static String NAME = "CssClusterComponent";
    
    @Autowired
    private CssClusterProperties clusterProperties;
    
    @Autowired
    @Qualifier("CssEtcdComponent")
    private CssEtcdComponent etcdManager;
    
    @Autowired
    @Qualifier("CssRedisComponent")
    private CssRedisComponent redisManager;
    
    @Autowired
    private CssEnvInfo envInfo;
    
    private AbsCssCluster cluster;
    
    private AbsCssClusterMember self;
    
    @Override
    public void start() throws Exception
    {
        if (!clusterProperties.isEnabled())
        {
            return;
        }
        
        this.init();
        log.info("Cluster Component Started");
    }
    
    private void init()
    {
        String clusterName = envInfo.getApplicationName();
        // The id has the form application:localIp:port, for example orders:<local ip>:8080, so
        // instances of the same application on one host differ only by port.
        String instanceId = clusterName + ":" + CssSystemUtils.getLocalIp() + ":" + envInfo.getPort();
        
        // Redis is checked first, so when both redis and etcd are configured the etcd setting is
        // ignored.
        if (clusterProperties.getRedis() != null)
        {
            CssRedisClient client = redisManager.getRedisClient(clusterProperties.getRedis());
            if (client == null)
            {
                // Startup fails when the configured name matches no connection known to the Redis
                // component, rather than running without a cluster.
                throw new CssException("没有名称为" + clusterProperties.getRedis() + "的redis配置");
            }
            
            this.cluster = new CssClusterRedisImpl(clusterName, instanceId, client);
            this.self = new CssClusterMemberRedisImpl(instanceId, clusterName, client);
        }
        else if (clusterProperties.getEtcd() != null)
        {
            Client client = etcdManager.getClient(clusterProperties.getEtcd());
            if (client == null)
            {
                throw new CssException("没有名称为" + clusterProperties.getEtcd() + "的etcd配置");
            }
            
            // The root property, default /css-cluster, is passed only into the etcd path; the
            // Redis backend never reads it.
            CssClusterEtcdPath path = new CssClusterEtcdPath(clusterProperties.getRoot());
            
            this.cluster = new CssClusterEtcdImpl(clusterName, path, client);
            this.self = new CssClusterMemberEtcdImpl(instanceId, clusterName, path, client);
        }
        
        // The cluster is always set here, because start() calls init() only when isEnabled() is
        // true, which means one of the two branches above ran.
        cluster.addClusterEventProcessors(CssClusterEventClassProcessor.getProcessors());
        cluster.startListenClusterEvent();
        
        self.registerSelf();
    }
    
    public AbsCssCluster getCluster()
    {
        return cluster;
    }
    
    @Override
    public void stop() throws Exception
    {
        // The null checks cover the disabled case, where start() returned early and neither object
        // was created. They also cover an init() that threw before assigning them.
        if (this.cluster != null)
        {
            this.cluster.stopListenClusterEvent();
            this.cluster.close();
        }
        
        if (this.self != null)
        {
            this.self.unregisterSelf();
        }
        
        log.info("Cluster Component Stoped");
    }
    
    @Override
    public String getName()
    {
        return NAME;
    }
}
