/*
 * Subclasses implement only wrap(). Each of the five listener callbacks reaches it as a Runnable
 * that forwards the event to the delegate.
 */
package com.jalrenor.topology.server.grpc;

import io.grpc.ForwardingServerCallListener;
import io.grpc.ServerCall;

// Forwarding listener that runs every callback through wrap(), letting subclasses set up and tear down state around it.
public abstract class WrappingSimpleForwardingCallListener<ReqT> extends ForwardingServerCallListener<ReqT> {
    private final ServerCall.Listener<ReqT> delegate;

    protected WrappingSimpleForwardingCallListener(ServerCall.Listener<ReqT> delegate) {
        this.delegate = delegate;
    }

    @Override
    protected ServerCall.Listener<ReqT> delegate() {
        return delegate;
    }

    /**
     * The delegate receives the event only if the implementation runs the runnable. State set
     * around that call applies to that one callback.
     */
    protected abstract void wrap(Runnable runnable);

    @Override
    public void onMessage(ReqT message) {
        wrap(() -> super.onMessage(message));
    }

    @Override
    public void onHalfClose() {
        wrap(super::onHalfClose);
    }

    @Override
    public void onCancel() {
        wrap(super::onCancel);
    }

    @Override
    public void onComplete() {
        wrap(super::onComplete);
    }

    @Override
    public void onReady() {
        wrap(super::onReady);
    }
}
