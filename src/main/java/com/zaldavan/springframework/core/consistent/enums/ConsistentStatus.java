/*
 * Enumerates the three states of a consistency record, each mapped to the string code stored in
 * the record's status field.
 */
package com.zaldavan.springframework.core.consistent.enums;

/**
 * <p>分布式事务状态机</p>
 *
 */
public enum ConsistentStatus {
    /**
     * 未完成
     */
    UNCOMMITTED("1"),
    /**
     * 已完成
     */
    COMMITTED("2"),
    /**
     * 已回滚
     */
    ROLLED_BACK("3");

    private final String value;

    ConsistentStatus(String v) {
        this.value = v;
    }

    public String getValue() {
        return this.value;
    }
}
