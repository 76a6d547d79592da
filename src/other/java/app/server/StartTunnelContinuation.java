/*
 * Holds one ObservableTunnel slot, the resume value and a label for a suspended startTunnel call;
 * resuming records the value and calls startTunnel on the held application with itself.
 */
package app.server;

import org.amnezia.awg.Application;

import app.tunnel.ui.ObservableTunnel;

import suspension.SuspendContinuation;

/** Resumes Application.startTunnel after a suspension. */
public final class StartTunnelContinuation extends SuspendContinuation {
    public ObservableTunnel config;
    public Object result;
    public int label;
    public final Application application;

    public StartTunnelContinuation(Application application, SuspendContinuation completion) {
        super(completion);
        this.application = application;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit while keeping the low bits of label, so a resumed label is always
        // negative.
        this.label |= Integer.MIN_VALUE;
        return application.startTunnel(null, this);
    }
}
