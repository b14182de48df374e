/*
 * Registers one member of a named cluster in etcd under a key tied to a lease, and keeps that
 * registration alive. registerSelf grants a lease, puts the key "cluster|member" with it, opens a
 * keep-alive stream, and starts a daemon thread that sleeps on sigLock. When the keep-alive stream
 * fails or ends, DefaultLeaseKeepAliveObserver calls reRegistry, which wakes the thread. The
 * thread then closes the old keep-alive and registers again with a new lease, retrying with
 * growing delays. unregisterSelf sets halted, which ends the thread, closes the keep-alive and
 * deletes the key. The static helpers build and split the stored value.
 */
package com.zaldavan.springframework.core.cluster.impl.etcd;

import com.zaldavan.springframework.core.cluster.base.AbsCssClusterMember;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.exception.CssException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.Lease;
import io.etcd.jetcd.options.DeleteOption;
import io.etcd.jetcd.options.PutOption;
import io.etcd.jetcd.support.CloseableClient;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 集群成员实现类
 */
public class CssClusterMemberEtcdImpl extends AbsCssClusterMember {

	private static final CssLogger log = CssLogger.getLogger(CssClusterMemberEtcdImpl.class);

	private final static Charset UTF8 = Charset.forName("UTF8");

	/** 集群成员key */
	private final String memberKey;//成员KEY

	private final Client client;
	/**
	 * Passed to the etcd lease grant, which counts TTL in seconds; setTtl only affects leases
	 * granted afterwards.
	 */
	private long ttl = 120;//租约时间 2分钟
	/**
	 * Zero means no lease is held: register grants a new lease only then, and closeKeepAlive
	 * resets it to zero to force that.
	 */
	private long leaseId = 0;//租约ID
	private CloseableClient keepAlive; //租约保活对象
	/**
	 * The monitor for the hand-off with the checker thread: reRegistry and haltRegistry set their
	 * flag and notify under it, and checkAlivedTask waits on it.
	 */
	private Object sigLock = new Object();//消息等待锁

	private AtomicBoolean halted = new AtomicBoolean(false);//是否关闭
	/**
	 * Stays true after a failed re-registration, so the next loop pass skips the wait and retries
	 * after the backoff sleep.
	 */
	private boolean reRegistry = false;

	private final CssClusterEtcdPath clusterPath;

	public CssClusterMemberEtcdImpl(String memberName, String clusterName, CssClusterEtcdPath clusterPath, Client client) {
		super(memberName, clusterName);
		this.clusterPath = clusterPath;
		// The template is filled with clusterName first, then memberName.
		this.memberKey = String.format(this.clusterPath.getClusterMemberKeyFullTpl(), clusterName, memberName);//成员标识
		this.client = client;
	}

	/**
	 * 把自己注册到集群中 <br>
	 * 启动守护线程,检测自己的保活租约状态,如有异常自动创建新租约
	 */
	@Override
	public void registerSelf() {
		// 注册
		this.register();

		// 起动守护线程定期检查保活租约
		Thread t = new Thread(this::checkAlivedTask); // keepObserver.onError(e)
		// ->
		// reRegistry()
		// ->
		// checkAlivedTask()
		// ->
		// register()
		t.setName("SwordClusterMember-KeepAliveTask");
		t.setDaemon(true);
		// Started only after the first register succeeds, because a failure there throws
		// CssException out of registerSelf.
		t.start();
	}

	/**
	 * 从集群中注销成员
	 */
	@Override
	public void unregisterSelf() {
		try {
			// Halting first makes the checker thread leave its loop instead of registering the key
			// again once the keep-alive is closed.
			this.haltRegistry();// 停止心跳
			this.closeKeepAlive();// 关闭keepAlive
			// get() blocks until etcd answers; a failure in any of these steps is logged and not
			// thrown.
			this.client.getKVClient().delete(toByteSequence(memberKey), DeleteOption.DEFAULT).get();// 删除Key
			log.info("注销集群成员 {} {} {}", 1, memberKey, leaseId);
		} catch (Exception e) {
			log.error(e, "向集群注销成员时出错");
		}
	}

	/**
	 * 保活检测线程
	 */
	private void checkAlivedTask() {
		log.info("开启线程保活检测线程");
		long sleepTime = 0;
		while (!halted.get()) {
			try {
				synchronized (sigLock) {
					// Interrupts are swallowed, so only reRegistry or halted ends this wait.
					while (!reRegistry && !halted.get()) {
						try {
							sigLock.wait();
						} catch (InterruptedException e) { // no handle
						}
					}
					if (halted.get()) {
						break;
					}
					// Registering under sigLock keeps unregisterSelf, which halts under the same
					// lock, from deleting the key while it is put back.
					log.info("即将进行重新注册");
					this.closeKeepAlive();// 先关闭已有的keepAlive
					this.register();// 重新注册本成员
				}
				// Reached only when register did not throw; an exception skips this and the
				// backoff reset.
				this.reRegistry = false;
				sleepTime = 0;// 重置休眠时间,下次如果需重试则从初始值开始
			} catch (Exception e) {
				log.error("集群成员保活检测线程运行时出错", e);
				// 出现异常,休眠指定长度时间后重试
				if (sleepTime == 0l) {
					// The first failure sleeps 10 s, then 20 s and 40 s, and every later failure
					// sleeps 60 s until a pass succeeds.
					sleepTime = 10000l;
				} else {
					sleepTime *= 2;
					if (sleepTime > 60000) {// 最大以1分钟为上限
						sleepTime = 60000;
					}
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) { // no handle
				}
			}
		}
		log.info("保活检测线程停止");
	}

	/**
	 * 向集群注册成员<br>
	 * 如本地lease无效则创建并设定保活,然后用此lease向集群注册自己
	 */
	private void register() throws CssException {
		try {
			// A nonzero leaseId is reused. If the put below fails after a grant, the lease stays
			// set, but the retry path calls closeKeepAlive first, so the next attempt grants a
			// fresh lease.
			if (leaseId == 0l) {// 先创建保活租约
				leaseId = this.newLeaseId();// 创建
				this.keepAlive = this.client.getLeaseClient().keepAlive(leaseId, new DefaultLeaseKeepAliveObserver(this));// 设置保活
			}
			// 向集群注册自己
			PutOption putOption = PutOption.newBuilder().withLeaseId(leaseId).build();// 租约ID关联Key
			String memberValue = generateMemberValue(this.clusterName, this.memberName);// value:集群名|成员名
			this.client.getKVClient().put(toByteSequence(memberKey), toByteSequence(memberValue), putOption).get();// 发起注册
			log.info("register {} {} {}", 1, memberKey, leaseId);
		} catch (Exception e) {
			throw new CssException("向集群注册成员时出错", e);
		}
	}

	private void closeKeepAlive() {
		this.leaseId = 0L;
		if (this.keepAlive != null) {
			this.keepAlive.close();
			log.debug("关闭keepAlive");
		}
	}

	/**
	 * Called from the keep-alive observer's callbacks on the gRPC side; it only sets the flag and
	 * wakes the checker thread.
	 */
	void reRegistry() {
		synchronized (this.sigLock) {
			this.reRegistry = true;
			this.sigLock.notifyAll();
		}
	}

	private void haltRegistry() {
		synchronized (this.sigLock) {
			this.halted.set(true);
			this.sigLock.notifyAll();
		}
	}

	/**
	 * 生成集群成员注册value
	 * 
	 * @param clusterName 集群名
	 * @param memberName 成员名
	 * @return
	 */
	public static String generateMemberValue(String clusterName, String memberName) {
		return clusterName + "|" + memberName;
	}

	/**
	 * 获取集群成员名
	 * 
	 * @param memberValue
	 * @return
	 */
	public static String parseMemberName(String memberValue) {
		// For example, "c1|m1" gives "m1"; a value without '|' has no index 1 and throws
		// ArrayIndexOutOfBoundsException.
		return memberValue.split("\\|")[1];
	}

	/**
	 * 从memberValue中获取集群
	 * 
	 * @param memberValue
	 * @return
	 */
	public static String parseClusterName(String memberValue) {
		// Returns the whole value when it contains no '|'.
		return memberValue.split("\\|")[0];
	}

	/**
	 * 新建租约，返回ID
	 * 
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	private long newLeaseId() throws InterruptedException, ExecutionException {
		Lease leaseClient = this.client.getLeaseClient();
		// Blocks on the grant future; a failed grant surfaces as ExecutionException.
		return leaseClient.grant(ttl).get().getID();
	}

	/**
	 * 转为ByteSequence
	 * 
	 * @param str
	 * @return
	 */
	private ByteSequence toByteSequence(String str) {
		return ByteSequence.from(str, UTF8);
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}
}
