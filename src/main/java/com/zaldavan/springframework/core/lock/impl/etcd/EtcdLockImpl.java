/*
 * An etcd-backed lock for one directory and name. tryLock grants a 30-second lease and keeps it
 * renewed, takes etcd's lock tied to that lease, then writes a JSON info entry bound to the same
 * lease next to the returned holder key. unlock and every failed attempt go through clear, which
 * stops renewal and revokes the lease so etcd drops every key tied to it. checkLock reads the info
 * entry of whoever holds the lock, which need not be this instance.
 */
package com.zaldavan.springframework.core.lock.impl.etcd;

import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.core.lock.impl.AbsCssLockImpl;
import com.zaldavan.springframework.core.lock.impl.LockInfo;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.Lease;
import io.etcd.jetcd.Lock;
import io.etcd.jetcd.kv.PutResponse;
import io.etcd.jetcd.lease.LeaseRevokeResponse;
import io.etcd.jetcd.lock.LockResponse;
import io.etcd.jetcd.options.PutOption;
import io.etcd.jetcd.shaded.io.grpc.Status;
import io.etcd.jetcd.shaded.io.grpc.StatusRuntimeException;
import io.etcd.jetcd.support.CloseableClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 使用etcd 加锁
 *
 */
public class EtcdLockImpl extends AbsCssLockImpl {

    private final static CssLogger log = CssLogger.getLogger(EtcdLockImpl.class);

    /**
     * The lease granted by the latest tryLock. clear sets it to -1.
     */
    protected long leaseId;
    /**
     * Handle on the running lease renewal. Closing it stops renewal, after which the lease expires
     * unless it is revoked first.
     */
    protected CloseableClient keepAlive;
    protected final Client client;

    public EtcdLockImpl(String[] directory, String name, String description, Client client) {
        super(directory, name, description);
        this.client = client;
    }

    @Override
    public boolean tryLock(long waitTime, TimeUnit timeUnit) {
        // An instance that already holds the lock returns at once, without a new lease or another
        // lock request.
        if (locked) {
            return true;
        }

        try {
            Lease leaseClient = client.getLeaseClient();
            // The lease lasts 30 seconds; keepAlive keeps renewing it while held.
            leaseId = EtcdInnerSupports.getLeaseId(30L, client);
            // Renewal starts before the lock is requested. This keeps the lease alive even when
            // waiting for the lock takes longer than the 30-second lease.
            keepAlive = leaseClient.keepAlive(leaseId, NoOpLeaseKeepAliveObserver.getInstance());

            Lock lockClient = client.getLockClient();
            // Because the lock is tied to the lease, etcd deletes the holder key if the lease
            // expires or is revoked.
            CompletableFuture<LockResponse> future = lockClient.lock(EtcdInnerSupports.toByteSequence(lockInnerKey), leaseId);
            // Blocks for at most waitTime in timeUnit. If the lock is still held elsewhere, a
            // TimeoutException goes to the catch block below.
            LockResponse res = future.get(waitTime, timeUnit);

            // The key etcd created for this holder becomes lockId. The info entry's key is derived
            // from it.
            lockId = EtcdInnerSupports.toString(res.getKey());

            putLockInfo(); //添加锁信息

            // locked turns true only after both the lock and the info write succeed. A failure in
            // either step goes to clear instead.
            locked = true;
        } catch (Exception e) {
            // A timeout just means the lock stayed busy, so only other failures are logged.
            if (!(e instanceof TimeoutException)) {
                log.error("加锁时出错", e);
            }
            // Revoking the lease here keeps this failed attempt from leaving a live lease or keys
            // behind.
            clear();
        }

        return locked;
    }

    /**
     * 添加锁信息
     */
    protected void putLockInfo() throws Exception {
        KV kvClient = client.getKVClient();
        LockInfo lockInfo = super.createLockInfo();
        // The info entry shares the lock's lease, so it disappears together with the holder key on
        // expiry or revoke.
        PutOption putOption = PutOption.newBuilder().withLeaseId(leaseId).build();
        // For example, a lockId of K yields "K-info", which lies under the same prefix that
        // findLockInfo scans.
        String lockInfoRealKey = EtcdInnerSupports.generateLockInfoEtcdKey(lockId);
        CompletableFuture<PutResponse> put = kvClient.put(EtcdInnerSupports.toByteSequence(lockInfoRealKey),
                EtcdInnerSupports.toByteSequence(lockInfo), putOption);
        // A write that takes longer than 3 seconds throws TimeoutException into tryLock's catch,
        // which clears the attempt without logging.
        put.get(3L, TimeUnit.SECONDS);
    }

    /**
     * 关闭续租，有锁后释放所有资源
     */
    protected boolean clear() {
        // Passing true revokes the lease, and etcd then deletes the holder and info keys attached
        // to it. The result is false when the revoke fails.
        boolean flag = keepAliveClose(true);
        // The fields are reset whether or not the revoke succeeded.
        leaseId = -1;
        locked = false;
        lockId = null;
        return flag;
    }

    /**
     * 停止续租，并尝试回收租约
     *
     * @param revokeLease 是否需要尝试回收租约
     * @return
     */
    protected boolean keepAliveClose(boolean revokeLease) {
        // When renewal was never started, nothing needs closing and the result is true.
        if (keepAlive != null) {
            try {
                keepAlive.close();
                if (revokeLease) {
                    Lease leaseClient = client.getLeaseClient();
                    CompletableFuture<LeaseRevokeResponse> future = leaseClient.revoke(leaseId);
                    // Waits with no time limit for the server to confirm the revoke.
                    future.get();
                }
            } catch (Exception e) {
                if (e instanceof ExecutionException) {
                    ExecutionException ee = (ExecutionException) e;
                    Throwable cause = ee.getCause();
                    // Unwraps two levels, the ExecutionException's cause and then that cause's
                    // cause, where the gRPC status error is expected.
                    cause = cause != null ? cause.getCause() : cause;
                    if (cause instanceof StatusRuntimeException) {
                        StatusRuntimeException sre = (StatusRuntimeException) cause;
                        // NOT_FOUND means etcd no longer knows the lease. It expired or was
                        // revoked elsewhere, so this instance had already lost the lock.
                        if (Status.NOT_FOUND.getCode().equals(sre.getStatus().getCode())) {
                            log.warn("lease已超时释放或被强制解锁,leaseId" + this.leaseId);
                            return false;
                        }
                    }
                }
                // Any other failure is logged and also reported as false.
                log.error("释放lease时出错,leaseId: " + this.leaseId, e);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean unlock() {
        // Unlocking without holding the lock is rejected.
        if (!locked) {
            throw new CssException("解锁失败，未持有锁，不能解锁：" + this.lockInnerKey);
        }
        // Copied before clear sets lockId to null, so the error message can still name the lock.
        String heldLockId = this.lockId;
        boolean flag = clear();
        // A false result means the lease could not be revoked, typically because it was already
        // gone. Local state is still reset before the exception is thrown.
        if (!flag) {
            throw new CssException("解锁失败，锁已超时释放或已被强制解锁释放: " + heldLockId);
        }
        return flag;
    }

    @Override
    public String checkLock() {
        // Reads from etcd instead of this instance's fields, so the result reflects whichever
        // holder is registered.
        LockInfo lockInfo = EtcdInnerSupports.findLockInfo(directory, name, client);
        if (lockInfo == null) {
            return null;
        }
        // Null means no info entry was found. Otherwise the result is the lockId recorded by the
        // current holder.
        return lockInfo.getLockId();
    }

}
