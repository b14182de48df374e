package com.zaldavan.springframework.core.ext.dmcs.service;

import com.zaldavan.springframework.core.ext.dmcs.service.bean.DmcsTable;
import com.zaldavan.springframework.core.ext.dmcs.service.bean.DmcsTableInfo;

import java.util.List;
import java.util.Map;

/**
 * 缓存服务
 */
public interface CssDmcsService {
	//缓存配置节点
	public static final String CHILD ="01";
	//缓存数据节点
	public static final String PARENT ="02";
	/**
	 * 获取索引数据
	 * @param poolName
	 * @param keys
	 * @return
	 */
	public Map<String,Object> getIndexData(String poolName,Object ...keys);
	
	/**
	 * 获取多个索引数据
	 * @param poolName
	 * @param keyList
	 * @return
	 */
	public Map<Object,Map<String,Object>> getIndexDatas(String poolName, List<Object[]> keyList);

	/**
	 * 返回所有缓存数据
	 * @param poolName
	 * @return
	 */
	public List<Map<String,Object>> getAllIndexData(String poolName);
	
	/**
	 * 返回按组查询的缓存数据
	 * @param poolName
	 * @param groupKeys
	 * @return
	 */
	public List<Map<String,Object>> getGroupIndexData(String poolName,Object ...groupKeys);
	
	/**
	 * 返回多组按组查询的缓存数据
	 * @param poolName
	 * @param groupKeys
	 * @return
	 */
	public Map<Object,List<Map<String, Object>>> getGroupIndexDatas(String poolName,List<Object[]> groupKeys);
	
	/**
	 * 获取树状缓存数据
	 * @param poolName
	 * @param parentField	树字段
	 * @param rootKey	根节点
	 * @param isAll	是否全部节点
	 * @return
	 */
	public List<Map<String,Object>> getTreeCacheData(String poolName,String parentField,String rootKey,boolean isAll);
	
	/**
	 * 获取缓存表结构
	 * @param poolName
	 * @return
	 */
	public DmcsTable getDmcsTable(String poolName);
	
	/**
	 * 获取缓存表信息
	 * @param poolName
	 * @return
	 */
	public DmcsTableInfo getDmcsTableInfo(String poolName);

}
