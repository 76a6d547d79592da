/*
 * Saved state of a suspended Application.applySettings call: two TunnelSettings slots, the value
 * delivered on resume and a label. invokeSuspend stores that value and re-enters applySettings
 * with this object, while the caller's completion goes to the base class.
 */
package app.server;

import org.amnezia.awg.Application;

import settings.TunnelSettings;

import suspension.SuspendContinuation;

/** Resumes Application.applySettings after a suspension. */
public final class ApplySettingsContinuation extends SuspendContinuation {
    public TunnelSettings firstConfig;
    public TunnelSettings secondConfig;
    public Object result;
    public int label;
    public final Application application;

    public ApplySettingsContinuation(Application application, SuspendContinuation completion) {
        super(completion);
        this.application = application;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets only the sign bit, so label turns negative while its lower bits are kept; e.g. 1
        // becomes Integer.MIN_VALUE + 1.
        this.label |= Integer.MIN_VALUE;
        return Application.applySettings(application, this);
    }
}
