/*
 * Daemon thread that periodically refreshes every cache manager in the given map. Each cycle
 * sleeps intervalMinute minutes, then calls refresh, which runs each manager's refresh() in turn
 * and logs any exception so one failing manager does not stop the rest. The volatile run flag is
 * checked only between cycles, so after shutdown() the thread still finishes its current sleep and
 * one more refresh.
 */
package com.zaldavan.springframework.core.cache.refresh;

import com.zaldavan.springframework.core.cache.base.ICssCacheManager;
import com.zaldavan.springframework.core.common.CssLogger;

import java.util.Map;

/**
 * 全量刷新缓存检测
 * 
 * @ClassName: CssCacheRefreshChecker
 */
public class CssCacheRefreshChecker extends Thread
{
    
    private static final CssLogger log = CssLogger.getLogger(CssCacheRefreshChecker.class);
    
    private final int intervalMinute;
    
    private volatile boolean run;
    
    private Map<String, ICssCacheManager> managers;
    
    public CssCacheRefreshChecker(int intervalMinute, Map<String, ICssCacheManager> managers)
    {
        this.intervalMinute = intervalMinute;
        this.managers = managers;
        super.setName("CssCacheRefreshChecker");
        super.setDaemon(true);
    }
    
    public void shutdown()
    {
        run = false;
    }
    
    public void refresh()
    {
        managers.forEach((name, manager) -> {
            try
            {
                manager.refresh();
            }
            catch (Exception e)
            {
                log.error(String.format("缓存管理%s刷新缓存时出错", manager.getName()), e);
            }
        });
    }
    
    @Override
    public void run()
    {
        // Set here rather than in the constructor, so a shutdown() called before start() is
        // overwritten.
        run = true;
        
        while (run)
        {
            try
            {
                // Multiplying by 1000L keeps the product a long; for example 5 minutes gives
                // 300000 ms.
                Thread.sleep(intervalMinute * 60 * 1000L);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged: the loop still refreshes at once and keeps running
                // while run is true.
                log.error("线程中断异常", e);
            }
            
            this.refresh();
        }
    }
    
}
