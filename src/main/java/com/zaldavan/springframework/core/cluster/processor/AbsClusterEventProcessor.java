package com.zaldavan.springframework.core.cluster.processor;

import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;

import java.util.List;

/**
 * 集群事件处理器，子类以@CssClusterEventProcessor标注并作为Spring Bean由扫描器注册.
 */
public abstract class AbsClusterEventProcessor {

	/**
	 * 处理集群事件
	 * @param event 集群事件
	 */
	public abstract void eventProcess(CssClusterEvent event);

	/**
	 * 关注的事件ID列表，为null或空时处理所有事件
	 * @return List<String>
	 */
	public abstract List<String> getEventIds();

	/**
	 * 处理器名字
	 * @return String
	 */
	public abstract String getName();
}
