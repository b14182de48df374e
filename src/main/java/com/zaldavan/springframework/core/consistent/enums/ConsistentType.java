/*
 * Names the two handling modes of a pending record, retry or rollback, each with its stored string
 * code.
 */
package com.zaldavan.springframework.core.consistent.enums;

/**
 * 分布式事务类型
 * 
 */
public enum ConsistentType {
    /**
     * 重试
     */
    RETRY("1"),
    /**
     * 回滚
     */
    ROLLBACK("2");

    private final String value;

    ConsistentType(String v) {
        this.value = v;
    }

    public String getValue() {
        return this.value;
    }
}
