/*
 * Builds a Jedis connection pool from CssRedisProperties. It connects to the first host:port in
 * the URL list, starts from preset pool limits that it passes through ComponentUtils.bindTo, and
 * uses the decrypted password.
 */
package com.zaldavan.springframework.core.redis.support;

import com.zaldavan.springframework.core.base.ComponentUtils;
import com.zaldavan.springframework.core.redis.CssRedisProperties;
import com.zaldavan.springframework.utils.security.InnerSecurityUtils;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisSupport {

    /**
     * Decrypts the configured password for the pool only; props keep the encrypted value, so the
     * pool can be built again from the same props.
     */
    public static JedisPool buildJedisPool(CssRedisProperties props) {
        // Only the first comma-separated entry is used later. For example, "h1:6379,h2:6379"
        // connects to h1 on port 6379.
        String[] servers = props.getUrl().split(",");
        String PASSWORD_KEY = "<PASSWORD_KEY>";
        String password = props.getPassword();
        String pw = InnerSecurityUtils.decryptByPassword(PASSWORD_KEY,password);

        // An entry without ":" leaves hostAndPort with one element, so reading hostAndPort[1]
        // throws.
        String[] hostAndPort = servers[0].split(":");
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(1024);
        poolConfig.setMaxIdle(1024);
        poolConfig.setMinIdle(5);
        poolConfig.setMaxWaitMillis(3000);
        // The pool is built from whatever bindTo returns, given these defaults and
        // props.getPoolConfig().
        poolConfig = ComponentUtils.bindTo(poolConfig, props.getPoolConfig());
        // The trailing arguments select database index 0, set no client name and turn SSL off.
        return new JedisPool(poolConfig, hostAndPort[0], Integer.parseInt(hostAndPort[1]), props.getConnectionTimeout(),
            props.getSoTimeout(), pw, 0, null, false, null, null, null);
    }
}
