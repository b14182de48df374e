/*
 * Binds the css.cluster settings. etcd and redis name a connection held by the matching component,
 * and root is the etcd path prefix, defaulting to /css-cluster. The cluster counts as enabled when
 * either name is set.
 */
package com.zaldavan.springframework.core.cluster;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "css.cluster")
public class CssClusterProperties
{
    private String etcd;
    
    private String root = "/css-cluster";
    
    private String redis;
    
    public boolean isEnabled()
    {
        return etcd != null || redis != null;
    }
    
    public String getRoot()
    {
        return root;
    }
    
    public void setRoot(String root)
    {
        this.root = root;
    }
    
    public String getEtcd()
    {
        return etcd;
    }
    
    public void setEtcd(String etcd)
    {
        this.etcd = etcd;
    }
    
    public String getRedis()
    {
        return redis;
    }
    
    public void setRedis(String redis)
    {
        this.redis = redis;
    }
}
