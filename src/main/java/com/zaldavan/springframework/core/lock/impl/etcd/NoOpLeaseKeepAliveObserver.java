/*
 * Lease keep-alive observer whose callbacks all do nothing. One shared instance is handed to every
 * keepAlive call, because the lock code only needs renewals sent and not their replies.
 */
package com.zaldavan.springframework.core.lock.impl.etcd;

import io.etcd.jetcd.lease.LeaseKeepAliveResponse;
import io.etcd.jetcd.shaded.io.grpc.stub.StreamObserver;

class NoOpLeaseKeepAliveObserver implements StreamObserver<LeaseKeepAliveResponse> {

    private final static NoOpLeaseKeepAliveObserver instance = new NoOpLeaseKeepAliveObserver();

    static NoOpLeaseKeepAliveObserver getInstance() {
        return instance;
    }

    private NoOpLeaseKeepAliveObserver() {
    }

    @Override
    public void onNext(LeaseKeepAliveResponse value) {
    }

    /**
     * Renewal errors are dropped here. A lost lease only shows up later, when keepAliveClose tries
     * to revoke it.
     */
    @Override
    public void onError(Throwable t) {
    }

    @Override
    public void onCompleted() {
    }

}
