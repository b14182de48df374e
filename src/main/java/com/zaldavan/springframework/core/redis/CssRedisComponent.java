/*
 * Builds one JedisPool per configured Redis entry and hands out CssRedisClient wrappers over them.
 * start builds the pools and marks the first entry as the default. For entries with a positive
 * probe interval, start also registers a RedisLiveProbTask with the background timer. Each probe
 * calls refreshJedisPool, which opens a plain TCP connection to the first listed server and
 * rebuilds that pool once a server marked down answers again. Request threads and the probe thread
 * share pools and redisStateMap, hence the concurrent maps.
 */
package com.zaldavan.springframework.core.redis;

import com.zaldavan.springframework.core.base.AbsCssComponent;
import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.core.redis.support.JedisSupport;
import com.zaldavan.springframework.core.timer.BackGroundTimerManager;
import com.zaldavan.springframework.utils.CssIOUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPool;

@Component(CssRedisComponent.NAME)
@ConditionalOnClass(JedisPool.class)
@EnableConfigurationProperties(CssRedisAllProperties.class)
public class CssRedisComponent
    extends AbsCssComponent {

    private static final CssLogger log = CssLogger.getLogger(CssRedisComponent.class);

    public static final String NAME = "CssRedisComponent";

    /**
     * Keyed by configuration name. refreshJedisPool swaps entries in this map while clients may be
     * reading it.
     */
    private Map<String, JedisPool> pools = new ConcurrentHashMap<String, JedisPool>();

    /**
     * The first configured pool. It is reassigned on refresh, so clients created earlier keep a
     * reference to the old, closed pool. Volatile so request threads see the pool the probe
     * task rebuilt.
     */
    private volatile JedisPool defaultPool = null;

    /**
     * Remembered so that rebuilding this entry also replaces defaultPool.
     */
    private String defaultPoolName = null;

    @Autowired
    private CssRedisAllProperties allProperties;

    @Autowired
    @Qualifier("cssEnvInfo")
    private CssEnvInfo envInfo;

    @Autowired
    private BackGroundTimerManager backGroundTimerManager;

    /**
     * true means the last probe reached the server. false means it failed, so the next successful
     * probe rebuilds the pool. Only probed names get entries.
     */
    private Map<String, Boolean> redisStateMap = new ConcurrentHashMap<String, Boolean>();

    public CssRedisClient getRedisClient() {
        return getRedisClient(null);
    }

    public CssRedisClient getRedisClient(String name) {
        // Also fails before start and after stop, since stop clears the map.
        if (pools.size() == 0) {
            throw new CssException("系统没有配置redis");
        }
        if (name == null) {
            // A null name gives the first configured entry's pool, or its latest rebuild.
            return new CssRedisClient(defaultPool);
        } else {
            JedisPool pool = pools.get(name);
            if (pool == null) {
                throw new CssException("没有配置名为" + name + "的redis");
            } else {
                return new CssRedisClient(pool);
            }

        }
    }

    @Override
    public void start()
        throws Exception {
        if ((allProperties == null) || (allProperties.getRedis() == null) || (allProperties.getRedis().isEmpty())) {
            return;
        }
        allProperties.getRedis().forEach((name, config) -> {
            JedisPool pool = JedisSupport.buildJedisPool(config);
            pools.put(name, pool);
            // The first entry in the binder's map order becomes the default, and later entries
            // never replace it.
            if (defaultPool == null) {
                defaultPoolName = name;
                defaultPool = pool;
            }
            // 配置了存活检测
            int liveProbInterval = config.getLiveProbInterval();
            // A zero or negative interval turns probing off for this entry.
            if (liveProbInterval > 0) {
                log.info("redis:" + name + "配置了存活检测，将启动检测...");
                redisStateMap.put(name, true);
                RedisLiveProbTask task = new RedisLiveProbTask(this, name, config, liveProbInterval);
                backGroundTimerManager.getTasks().add(task);
                // The timer manager's start is called once for each probed entry, after that
                // entry's task is added.
                backGroundTimerManager.start();
            }
        });
        log.info("Redis Component Started");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void stop()
        throws Exception {
        // Nothing to close when start built no pools.
        if (pools.isEmpty()) {
            return;
        }
        log.info("Redis Component Stoped");
        pools.forEach((name, pool) -> {
            CssIOUtils.safeClose("关闭redis客户端" + name + "时出错", pool);
        });
        // After clearing, getRedisClient throws for every name, and defaultPool is nulled to
        // match.
        pools.clear();
        defaultPool = null;
    }

    public void refreshJedisPool(String name, CssRedisProperties config) {
        String url = config.getUrl();
        // Only the first server is probed: for "h1:6379,h2:6380" the socket targets h1 on port
        // 6379. A server without a colon fails inside the try and counts as down.
        String[] servers = url.split(",");
        String[] hostAndPort = servers[0].split(":");
        //判断服务器是否存活
        Socket socket = new Socket();
        long t = System.currentTimeMillis();
        try {
            int liveProbTimeout = config.getLiveProbTimeout();
            // The timeout is in milliseconds. Zero makes Socket.connect wait without limit.
            socket.connect(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])), liveProbTimeout);
            Boolean isOk = redisStateMap.get(name);
            // A rebuild happens only when the last probe failed or the name has no state. A server
            // that stayed up keeps its pool.
            if (isOk == null || !isOk) {
                // Resetting t makes the logged duration cover only the rebuild.
                t = System.currentTimeMillis();
                if (isOk == null) {
                    log.info("redis:" + name + "，服务器不通，加入修复任务...");
                    redisStateMap.put(name, false);
                }
                //先关闭连接池
                JedisPool jedisPool = pools.get(name);
                if (jedisPool != null) {
                    jedisPool.close();
                    pools.remove(name);
                }
                //创建新链接池
                JedisPool pool = JedisSupport.buildJedisPool(config);
                pools.put(name, pool);
                // Keeps getRedisClient() on the rebuilt pool when the default entry is the one
                // refreshed.
                if (name.equals(defaultPoolName)) {
                    defaultPool = pool;
                }
                redisStateMap.put(name, true);
                log.info("redis:" + name + ",修复成功！从修复任务中移除！耗时：" + (System.currentTimeMillis() - t));
            }
        } catch (Exception e) {
            // The first failure after being up and later repeated failures log different messages.
            // Both leave the name marked down.
            Boolean isOk = redisStateMap.get(name);
            if (isOk != null && !isOk) {
                log.info("redis:" + name + "，服务器不通，等待修复...");
            } else {
                log.info("redis:" + name + "，服务器不通，加入修复任务...");
            }
            redisStateMap.put(name, false);
        } finally {
            try {
                // The probe socket is closed on every path, whether or not the connect succeeded.
                socket.close();
            } catch (IOException e) {
                log.error("redis关闭连接异常！请检查服务器资源情况！", e);
            }
        }
    }

}
