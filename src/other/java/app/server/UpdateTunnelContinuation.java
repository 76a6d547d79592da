/*
 * Keeps a tunnel slot, the resume value and a label for a suspended Application.updateTunnel call;
 * resuming records the value and passes the held application and this object to updateTunnel.
 */
package app.server;

import org.amnezia.awg.Application;

import app.tunnel.ui.ObservableTunnel;

import suspension.SuspendContinuation;

/** Resumes Application.updateTunnel after a suspension. */
public final class UpdateTunnelContinuation extends SuspendContinuation {
    public ObservableTunnel config;
    public Object result;
    public int label;
    public final Application application;

    public UpdateTunnelContinuation(Application application, SuspendContinuation completion) {
        super(completion);
        this.application = application;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit leaves the other bits, e.g. 0 becomes Integer.MIN_VALUE.
        this.label |= Integer.MIN_VALUE;
        return Application.updateTunnel(application, this);
    }
}
