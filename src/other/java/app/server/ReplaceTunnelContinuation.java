/*
 * State for a suspended Application.replaceTunnel call: two ObservableTunnel slots, the resume
 * value and a label. invokeSuspend records the value and calls replaceTunnel on the held
 * application with this continuation.
 */
package app.server;

import java.util.List;

import org.amnezia.awg.Application;

import app.tunnel.ui.ObservableTunnel;

import suspension.SuspendContinuation;

/** Resumes Application.replaceTunnel after a suspension. */
public final class ReplaceTunnelContinuation extends SuspendContinuation {
    public ObservableTunnel firstConfig;
    public ObservableTunnel secondConfig;
    public Object result;
    public int label;
    public final Application application;

    public ReplaceTunnelContinuation(Application application, SuspendContinuation completion) {
        super(completion);
        this.application = application;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit changes, e.g. label 3 becomes Integer.MIN_VALUE + 3.
        this.label |= Integer.MIN_VALUE;
        List list = Application.tunnels;
        return application.replaceTunnel(null, this);
    }
}
