/*
 * Helper routines shared by the etcd lock code. They grant leases, turn strings and LockInfo JSON
 * into etcd byte sequences and back, and build the "-info" key that sits beside a lock holder's
 * key. findLockInfo scans the keys under a lock's prefix to find that info entry. Every etcd call
 * here blocks on its CompletableFuture through getFutureResponse, which waits 3 seconds unless
 * given another limit.
 */
package com.zaldavan.springframework.core.lock.impl.etcd;

import com.zaldavan.springframework.core.lock.impl.LockInfo;
import com.zaldavan.springframework.core.lock.impl.LockInnerSupports;
import com.zaldavan.springframework.utils.CssJsonUtils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Lease;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.lease.LeaseGrantResponse;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.OptionsUtil;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class EtcdInnerSupports extends LockInnerSupports {

    /**
     * Every conversion in this class uses this charset, so keys and JSON written by one method
     * decode the same way in the others.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Appended to the holder key etcd returns from a lock call. The info entry therefore shares
     * the holder's prefix, and findLockInfo can tell it apart by this ending.
     */
    public static final String LOCK_INFO_KEY_SUFFIX = "-info";

    // etcd相关

    /**
     * 申请租约并获取租约id
     *
     * @param timeoutSeconds 租约有效期，秒
     * @param client
     * @return
     */
    public static long getLeaseId(long timeoutSeconds, Client client) {
        Lease leaseClient = client.getLeaseClient();
        // The grant runs asynchronously, and the following line waits up to the default 3 seconds
        // for the server's reply.
        CompletableFuture<LeaseGrantResponse> resFuture = leaseClient.grant(timeoutSeconds);
        LeaseGrantResponse res = getFutureResponse(resFuture);
        // The ID is what EtcdLockImpl passes to keepAlive, lock, put and revoke, so every key it
        // writes is tied to this lease.
        return res.getID();
    }

    /**
     * 生成锁信息对应 etcd key
     *
     * @param lockEtcdKey
     * @return
     */
    public static String generateLockInfoEtcdKey(String lockEtcdKey) {
        return lockEtcdKey + LOCK_INFO_KEY_SUFFIX;
    }

    /**
     * 获取锁信息
     *
     * @param directory 锁存放目录
     * @param name      锁名称
     * @param client    etcd客户端
     * @return
     */
    public static LockInfo findLockInfo(String[] directory, String name, Client client) {
        // A null or empty directory falls back to the shared default, so lookups and lock creation
        // resolve to the same key.
        if (directory == null || directory.length == 0) {
            directory = LockInnerSupports.LOCK_DEFAULT_DIRECTORY;
        }
        String innerKey = LockInnerSupports.generateLockInnerKey(directory, name);

        KV kvClient = client.getKVClient();

        // Range get over every key under "innerKey/", because the lock service stores the holder
        // under innerKey + "/" + lease id; the '/' keeps lock "xy" out of the range of lock "x".
        ByteSequence key = EtcdInnerSupports.toByteSequence(innerKey + "/");
        // The range ends at the prefix's end key, so only keys that start with innerKey + "/"
        // match. At most 256 key-value pairs come back in one response.
        GetOption getOption = GetOption.newBuilder()
                .withRange(OptionsUtil.prefixEndOf(key))
                .withLimit(256)
                .build();
        CompletableFuture<GetResponse> future = kvClient.get(key, getOption);
        GetResponse res = EtcdInnerSupports.getFutureResponse(future);
        List<KeyValue> kvs = res.getKvs();
        // An empty result means no holder is registered, and the method falls through to return
        // null.
        if (kvs != null && kvs.size() > 0) {
            for (KeyValue kv : kvs) {
                String k = EtcdInnerSupports.toString(kv.getKey());
                // The holder key and its info key both match the prefix. Only the key with the
                // "-info" ending holds JSON, and the first one found in the returned order wins.
                if (k.endsWith(LOCK_INFO_KEY_SUFFIX)) {
                    return EtcdInnerSupports.toEtcdLockInfo(kv.getValue());
                }
            }
        }
        return null;
    }

    /**
     * 将etcd获取的二进制数据转换为锁信息
     *
     * @param bs
     * @return
     */
    public static LockInfo toEtcdLockInfo(ByteSequence bs) {
        // The bytes are decoded as UTF-8 text and then parsed as LockInfo JSON.
        String json = toString(bs);
        return CssJsonUtils.toObject(json, LockInfo.class);
    }

    /**
     * 第三方回调方法格式 CompletableFuture 转换为实际响应，限定默认超时时间
     *
     * @param future
     * @param <T>
     * @return
     */
    public static <T> T getFutureResponse(CompletableFuture<T> future) {
        // With a 3-second limit, a call to an unreachable etcd fails after about that long instead
        // of blocking forever.
        return getFutureResponse(future, 3);
    }

    /**
     * 第三方回调方法格式 CompletableFuture 转换为实际响应，限定超时时间
     *
     * @param future
     * @param timeoutSeconds 超时时间，秒
     * @param <T>
     * @return
     */
    public static <T> T getFutureResponse(CompletableFuture<T> future, long timeoutSeconds) {
        try {
            // Waits at most timeoutSeconds. For example, a limit of 3 gives up three seconds after
            // the call even if the server never answers.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Interruption, an exceptional completion and a timeout all become this one unchecked
            // exception, with the original kept as its cause.
            throw new RuntimeException("获取etcd响应时超时", e);
        }
    }

    /**
     * Serializes the LockInfo to JSON and encodes it as UTF-8. This is the form putLockInfo writes
     * and toEtcdLockInfo reads back.
     */
    public static ByteSequence toByteSequence(LockInfo lockInfo) throws Exception {
        String json = CssJsonUtils.toJson(lockInfo);
        return ByteSequence.from(json, UTF8);
    }

    public static ByteSequence toByteSequence(String str) {
        return ByteSequence.from(str, UTF8);
    }

    public static String toString(ByteSequence bs) {
        return bs.toString(UTF8);
    }

}
