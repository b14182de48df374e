package com.zaldavan.springframework.core.consistent.base;

import java.util.Map;

/**
 * Implementations perform the compensating action for one transaction record, identified by txid
 * and ywid.
 */
public interface ICssConsistentService {
	
    /**
     * 补偿
     * @param txid 事务id
     * @param ywid 业务id
     * @param params 补偿所需的参数
     */
    void retry(String txid, String ywid, Map<String, Object> params);

    /**
     * 回滚
     * @param txid 事务id
     * @param ywid 业务id
     * @param params 回滚所需的参数
     */
    void rollback(String txid, String ywid, Map<String, Object> params);


}
