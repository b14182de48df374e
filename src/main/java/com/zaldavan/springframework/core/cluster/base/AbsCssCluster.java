/*
 * Keeps one named cluster's registry of event processors and dispatches received events to them,
 * leaving membership tracking, event transport and queries to subclasses. Processors with no event
 * ids go in a catch-all list, and the others go under each id they name. A subclass hands each
 * received batch to processClusterEvents. close stops the member subscription first, then event
 * listening.
 */
package com.zaldavan.springframework.core.cluster.base;

import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.cluster.processor.AbsClusterEventProcessor;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 集群抽象类
 */
public abstract class AbsCssCluster implements Closeable {

    private static final CssLogger log = CssLogger.getLogger(AbsCssCluster.class);
    
    /**
     * Name of the cluster this instance belongs to; the one-argument sendClusterEvent targets it.
     */
    protected final String clusterName;
    
    /**
     * 事件->事件处理器
     */
    protected final Map<String, List<AbsClusterEventProcessor>> clusterEventProcessors;
    
    /**
     * 所有事件处理器
     */
    protected final List<AbsClusterEventProcessor> processAllEventProcessors;
    
    public AbsCssCluster(String clusterName) {
        this.clusterName = clusterName;
        // Concurrent containers let events be dispatched while processors are still being
        // registered; a CopyOnWriteArrayList forEach runs over a snapshot, so a processor added
        // during it is not seen by that pass.
        this.clusterEventProcessors = new ConcurrentHashMap<>(0);
        this.processAllEventProcessors = new CopyOnWriteArrayList<>();
    }
    
    /**
     * 开始订阅集群成员变化，发生变化后实时更新缓存
     */
    public abstract void subcribeMembers();
    
    /**
     * 停止订阅集群成员变化
     */
    public abstract void unsubcribeMembers();
    
    /**
     * 批量添加事件处理类
     * @param processors 事件处理器列表
     */
    public void addClusterEventProcessors(List<AbsClusterEventProcessor> processors) {
        // A null or empty list does nothing; each element goes through the single-processor path.
        if(processors == null || processors.size() == 0) return;
        processors.forEach(processor -> addClusterEventProcessor(processor));
    }
    
    /**
     * 添加一个事件处理器类
     * @param processor 事件处理器
     */
    public void addClusterEventProcessor(AbsClusterEventProcessor processor) {
        // A null or empty id list puts the processor in the catch-all list only, so it sees every
        // event.
        List<String> eventIds = processor.getEventIds();
        if(eventIds == null || eventIds.isEmpty()) {
            processAllEventProcessors.add(processor);
            return;
        }
        // Each listed id gets the processor appended to its own list, which is created on first
        // use. An id repeated in the list, or a processor registered twice, is appended again and
        // runs once per copy for a matching event.
        eventIds.forEach(eventId->{
            List<AbsClusterEventProcessor> list = clusterEventProcessors.get(eventId);
            if(list == null) {
                list = new CopyOnWriteArrayList<>();
                clusterEventProcessors.put(eventId, list);
            }
            list.add(processor);
        });
    }
    
    /**
     * 开始侦听集群事件
     */
    public abstract void startListenClusterEvent();
    
    /**
     * 获取集群所侦听的事件列表
     * @param clusterName 集群名称
     */
    public abstract List<String> getClusterWatchEvents(String clusterName);
    
    /**
     * 停止侦听集群事件
     */
    public abstract void stopListenClusterEvent();
    
    /**
     * 向本集群的其他机器发送事件
     * @param event 事件
     */
    public void sendClusterEvent(CssClusterEvent event) throws CssException {
        sendClusterEvent(clusterName, event);
    }
    
    /**
     * 向集群发送事件
     * @param clusterName 集群名称
     * @param event 事件
     */
    public abstract void sendClusterEvent(String clusterName, CssClusterEvent event) throws CssException;
    
    /**
     * 向所有集群发送事件
     * @param event 事件
     */
    public abstract void sendClusterEventToAllCluster(CssClusterEvent event) throws CssException;
    
    /**
     * 获取本集群的成员列表
     * @return 本集群成员列表
     */
    public abstract Set<String> getLocalClusterMembers();
    
    /**
     * 获取任意集群的成员列表
     * @param clusterName 集群名称
     * @return 集群成员列表
     */
    public abstract Set<String> getClusterMembers(String clusterName);
    
    /**
     * 获取所有集群的名称列表
     * @return 集群名称列表
     */
    public abstract Set<String> getClusters();
    
    /**
     * 处理收到的多个集群事件
     * <p>寻找可以处理的事件处理器进行处理</p>
     * @param events 集群事件列表
     */
    protected void processClusterEvents(List<CssClusterEvent> events) {
        // Catch-all processors run first, then those filed under the event's id. A processor with
        // ids never enters the catch-all list, so a singly registered processor runs at most once
        // per event.
        events.forEach(event -> {
            processAllEventProcessors.forEach(p->processClusterEvent(p, event));
            List<AbsClusterEventProcessor> list = clusterEventProcessors.get(event.getEventId());
            // With no processor for this id, return leaves the lambda and moves on to the next
            // event.
            if(list == null) return;
            list.forEach(p->processClusterEvent(p, event));
        });
    }
    
    /**
     * 处理单个集群事件
     * @param processor 集群事件处理类
     * @param event 集群事件
     */
    protected void processClusterEvent(AbsClusterEventProcessor processor, CssClusterEvent event){
        // Any Exception from a processor is logged with its name and the event id and then
        // swallowed, so the remaining processors and events still run.
        try {
            processor.eventProcess(event);
        } catch (Exception e) {
            log.error(e, "集群事件处理器"+processor.getName()+"处理事件"+event.getEventId()+"时出错");
        }
    }
    
    /**
     * 关闭集群
     */
    @Override
    public void close() throws IOException {
        unsubcribeMembers();
        stopListenClusterEvent();
    }

}
