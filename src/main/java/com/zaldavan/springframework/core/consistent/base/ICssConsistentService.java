package com.zaldavan.springframework.core.consistent.base;

import java.util.Map;

/**
 * Implementations perform the compensating action for one transaction record, identified by txid
 * and the bean that owns the method.
 */
public interface ICssConsistentService {
	
    /**
     * 补偿
     * @param txid 事务id
     * @param serviceBeanName 需补偿的method所在bean的名称
     * @param params 补偿所需的参数
     */
    void retry(String txid, String serviceBeanName, Map<String, Object> params);

    /**
     * 回滚
     * @param txid 事务id
     * @param serviceBeanName 需回滚的method所在bean的名称
     * @param params 回滚所需的参数
     */
    void rollback(String txid, String serviceBeanName, Map<String, Object> params);


}
