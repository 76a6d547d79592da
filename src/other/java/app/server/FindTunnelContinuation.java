/*
 * Saved state of a suspended Application.findTunnel call, holding a name slot, the resume value
 * and a label; invokeSuspend stores the value and calls findTunnel again with this continuation.
 */
package app.server;

import org.amnezia.awg.Application;

import suspension.SuspendContinuation;

/** Resumes Application.findTunnel after a suspension. */
public final class FindTunnelContinuation extends SuspendContinuation {
    public String name;
    public Object result;
    public int label;
    public final Application application;

    public FindTunnelContinuation(Application application, SuspendContinuation completion) {
        super(completion);
        this.application = application;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marks label with its sign bit while the lower bits survive, e.g. 0 becomes
        // Integer.MIN_VALUE.
        this.label |= Integer.MIN_VALUE;
        return Application.findTunnel(application, null, this);
    }
}
