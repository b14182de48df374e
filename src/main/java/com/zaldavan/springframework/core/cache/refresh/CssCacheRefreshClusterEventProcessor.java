/*
 * Cluster event handler that reacts to one event id by refreshing the local cache component. When
 * the event matches, it fetches the CssCacheComponent bean from the current Spring context and
 * calls refresh(). If that bean is missing or not yet started it returns silently, so a refresh
 * event that arrives during startup is dropped.
 */
package com.zaldavan.springframework.core.cache.refresh;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cache.CssCacheComponent;
import com.zaldavan.springframework.core.cluster.annotation.CssClusterEventProcessor;
import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.cluster.processor.AbsClusterEventProcessor;

import java.util.Arrays;
import java.util.List;

@CssClusterEventProcessor
public class CssCacheRefreshClusterEventProcessor extends AbsClusterEventProcessor
{
    private static final String REFRESH_CACHE_EVENT = "sowrd_core_cache_refresh";
    
    private static final List<String> EVENT_IDS = Arrays.asList(REFRESH_CACHE_EVENT);
    
    @Override
    public void eventProcess(CssClusterEvent event)
    {
        // The comparison ignores case, so an id sent in any letter case still triggers the
        // refresh.
        if (REFRESH_CACHE_EVENT.equalsIgnoreCase(event.getEventId()))
        {
            CssCacheComponent comp = CssEnvInfoHolder.get()
                                                     .getContext()
                                                     .getBean("CssCacheComponent", CssCacheComponent.class);
            if (comp == null || !comp.isStarted())
            {
                return;
            }
            
            comp.refresh();
        }
    }
    
    @Override
    public List<String> getEventIds()
    {
        return EVENT_IDS;
    }
    
    @Override
    public String getName()
    {
        return "CssCacheRefreshClusterEventProcessor";
    }
}
