/*
 * Holds one cluster message as four mutable text fields: source, event id, command and parameter.
 */
package com.zaldavan.springframework.core.cluster.event;

import java.io.Serializable;

/**
 * 集群间通信事件
 */
public class CssClusterEvent implements Serializable{
    
    private static final long serialVersionUID = 1L;

    /**
     * 事件来源 
     */
    private String sourceId;
    
    /**
     * 事件类型
     */
    private String eventId;
    
    /**
     * 执行的命令
     */
    private String cmd;
    
    /**
     * 参数信息
     */
    private String parameter;

    public CssClusterEvent(String sourceId, String eventId, String cmd, String parameter) {
        this.sourceId = sourceId;
        this.eventId = eventId;
        this.cmd = cmd;
        this.parameter = parameter;
    }

    /**
     * Builds the event from colon-separated text split at most three times, so any further colons
     * stay in the parameter: "n1:reload:clear:a:b" gives sourceId "n1", eventId "reload", cmd
     * "clear", parameter "a:b". Text with fewer than three colons yields fewer than four parts,
     * and split[3] then throws ArrayIndexOutOfBoundsException.
     */
    public CssClusterEvent(String eventInfo) {
        String[] split = eventInfo.split(":", 4);
        this.sourceId = split[0];
        this.eventId = split[1];
        this.cmd = split[2];
        this.parameter = split[3];
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getCmd() {
        return cmd;
    }

    public String getParameter() {
        return parameter;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        // All four fields are quoted, and a null field prints as 'null'.
        return String.format("[sourceId='%s',eventId='%s',cmd='%s',parameter='%s']", sourceId, eventId, cmd, parameter);
    }

}
