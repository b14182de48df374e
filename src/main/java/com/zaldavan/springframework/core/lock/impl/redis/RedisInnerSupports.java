/*
 * Reads the JSON stored in the "info" field of a lock's Redis hash and turns it into a LockInfo. A
 * null key or a missing field gives null, which callers treat as no holder.
 */
package com.zaldavan.springframework.core.lock.impl.redis;

import com.zaldavan.springframework.core.lock.impl.LockInfo;
import com.zaldavan.springframework.core.redis.cmd.CssRedisClient;
import com.zaldavan.springframework.utils.CssJsonUtils;

public class RedisInnerSupports {

    /**
     * 获取锁信息
     * @param lockInnerKey
     * @return
     */
    public static LockInfo findLockInfoByLockInnerKey(String lockInnerKey, CssRedisClient client) {
        if (lockInnerKey == null) {
            return null;
        }
        // The field is the one that SCRIPT_LOCK in RedisLockImpl writes on every successful
        // acquire.
        String info = client.getHashCommands().hGet(lockInnerKey, "info");
        if (info == null) {
            return null;
        }
        return CssJsonUtils.toObject(info, LockInfo.class);
    }

}
