/*
 * State of a suspended loadTunnels call on the held Application: the resume value and a label.
 * Unlike the continuations that call a static method, resuming calls the instance method
 * loadTunnels with this object.
 */
package app.server;

import java.util.List;

import org.amnezia.awg.Application;

import suspension.SuspendContinuation;

/** Resumes Application.loadTunnels after a suspension. */
public final class LoadTunnelsContinuation extends SuspendContinuation {
    public Object result;
    public int label;
    public final Application application;

    public LoadTunnelsContinuation(Application application, SuspendContinuation completion) {
        super(completion);
        this.application = application;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Label keeps its low bits and gains the sign bit, so it reads negative after any resume.
        this.label |= Integer.MIN_VALUE;
        List list = Application.tunnels;
        return application.loadTunnels(this);
    }
}
