/*
 * Wraps one cache pool name and reads single fields from it via the CssDmcsService bean fetched
 * from the application context when constructed.
 */
package com.zaldavan.springframework.core.ext.dmcs.service.bean;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.ext.dmcs.service.CssDmcsService;

import java.io.Serializable;
import java.util.Map;

/**
 * 缓存表结构
 */
public class DmcsTable implements Serializable{
	private CssDmcsService dmcs;
	private  String poolName;
	private  DmcsTableInfo codeTableInfo;
	
	public DmcsTable(){
		
	}
	
	public DmcsTable(String poolName){
		this.poolName = poolName;
		dmcs = CssEnvInfoHolder.get().getContext().getBean(CssDmcsService.class);
	}
	
	public DmcsTable(String poolName,DmcsTableInfo dmcsTableInfo){
		this.poolName = poolName;
		codeTableInfo = dmcsTableInfo;
		dmcs=  CssEnvInfoHolder.get().getContext().getBean(CssDmcsService.class);
	}
	
	public DmcsTableInfo getCodeTableInfo() {
		return codeTableInfo;
	}
	
	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * Returns one field of the row indexed by the single key, or null when no row or an empty row
	 * comes back; the no-arg constructor leaves the service unset, so use a constructor that takes
	 * a pool name.
	 */
	public Object getIndexData(String key,String fieldName){
		
		Map<String,Object> indexData = dmcs.getIndexData(poolName, key);
		if(null != indexData && indexData.size() > 0){
			return indexData.get(fieldName);
		}else{
			return null;
		}
	}
}
