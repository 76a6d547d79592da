/*
 * Carries only a resume value and a label for a suspended Application.initialize call; resuming
 * stores the value and hands this object back to initialize.
 */
package app.server;

import org.amnezia.awg.Application;

import suspension.SuspendContinuation;

/** Resumes Application.initialize after a suspension. */
public final class InitializeContinuation extends SuspendContinuation {
    public Object result;
    public int label;
    public final Application application;

    public InitializeContinuation(Application application, SuspendContinuation completion) {
        super(completion);
        this.application = application;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR with Integer.MIN_VALUE sets the sign bit and keeps the rest, e.g. 2 becomes
        // Integer.MIN_VALUE + 2.
        this.label |= Integer.MIN_VALUE;
        return Application.initialize(application, this);
    }
}
