/*
 * Listens for the cluster event css_cache_refresh_redis and, when its JSON parameter decodes to a
 * non-empty map, has the CssDmcsServiceImpl bean refresh caches using the map's type and data
 * entries.
 */
package com.zaldavan.springframework.core.ext.dmcs.service.refresh;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.cluster.annotation.CssClusterEventProcessor;
import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.cluster.processor.AbsClusterEventProcessor;
import com.zaldavan.springframework.core.ext.dmcs.service.impl.CssDmcsServiceImpl;
import com.zaldavan.springframework.utils.CssJsonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 接收redis中缓存修改通知
 */
@CssClusterEventProcessor
public class CssDmcsCacheRefreshClusterEventProcessor extends AbsClusterEventProcessor {
    
	private static final String REFRESH_CACHE_EVENT_REDIS = "css_cache_refresh_redis";
	private static final List<String> EVENT_IDS = Arrays.asList(REFRESH_CACHE_EVENT_REDIS);

	@SuppressWarnings("unchecked")
	@Override
	public void eventProcess(CssClusterEvent event) {
		
		// Event ids are matched ignoring case, so an id differing only in letter case still
		// triggers a refresh.
		if (REFRESH_CACHE_EVENT_REDIS.equalsIgnoreCase(event.getEventId())) {
			
			String param = event.getParameter();
			
			Map<String, Object> paramMap = CssJsonUtils.toMap(param, String.class, Object.class);
			
			if(null != paramMap && paramMap.size() > 0){
				//刷新
				CssDmcsServiceImpl cssDmcsServiceImpl = CssEnvInfoHolder.get().getContext().getBean(CssDmcsServiceImpl.class);
				// The casts assume type is a string and data a list of pool-name strings; other
				// JSON shapes raise ClassCastException here, or later when list items are read.
				cssDmcsServiceImpl.refreshCache((String)paramMap.get("type"), (List<String>)paramMap.get("data"));
			}
		}

	}

	@Override
	public List<String> getEventIds() {
		return EVENT_IDS;
	}

	@Override
	public String getName() {
		return "CssCacheRefreshClusterEventProcessor";
	}
}
