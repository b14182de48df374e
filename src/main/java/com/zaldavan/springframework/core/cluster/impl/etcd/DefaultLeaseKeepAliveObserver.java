/*
 * Receives the keep-alive stream for one member's lease. It ignores the normal responses, and on
 * an error or the end of the stream it asks the member to register again, which wakes the member's
 * checker thread to grant a new lease.
 */
package com.zaldavan.springframework.core.cluster.impl.etcd;

import com.zaldavan.springframework.core.common.CssLogger;

import io.etcd.jetcd.lease.LeaseKeepAliveResponse;
import io.etcd.jetcd.shaded.io.grpc.stub.StreamObserver;

class DefaultLeaseKeepAliveObserver implements StreamObserver<LeaseKeepAliveResponse> {

	private static final CssLogger log = CssLogger.getLogger(DefaultLeaseKeepAliveObserver.class);
	private CssClusterMemberEtcdImpl member;

	public DefaultLeaseKeepAliveObserver(CssClusterMemberEtcdImpl member) {
		this.member = member;
	}

	/**
	 * A reply needs no action; only the stream ending matters for the lease.
	 */
	@Override
	public void onNext(LeaseKeepAliveResponse res) {}

	@Override
	public void onError(Throwable e) {
		log.error(e, "保活集群成员时出错,自动重新保活,此异常可忽略");
		member.reRegistry();// 触发创建新租约并保活,实际会触发到checkAlivedTask()
	}

	@Override
	public void onCompleted() {
		log.warn("keepAlive_onCompleted");
		member.reRegistry();// 触发创建新租约并保活,实际会触发到checkAlivedTask()
	}

}
