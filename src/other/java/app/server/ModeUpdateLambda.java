/*
 * Suspendable block taking one Boolean. create copies the argument into a fresh instance, invoke
 * builds that instance and runs its body at once, and invokeSuspend picks the mode from the flag
 * and applies it to ModeManager. invoke ignores the body's return and always hands back the unit
 * value.
 */
package app.server;

import compat.ModeManager;

import coroutine.context.ContinuationHandle;

import functions.BinaryFunction;

import results.ResultChecks;

import suspension.SuspendBlock;

import values.UnitValue;

/** Sets the global mode to 2 when enabled and to 1 otherwise, unless it already has that value. */
public final class ModeUpdateLambda extends SuspendBlock implements BinaryFunction {
    public boolean enabled;

    public ModeUpdateLambda(int arity, ContinuationHandle continuation) {
        super(arity, continuation);
    }

    @Override
    public final ContinuationHandle create(Object obj, ContinuationHandle continuation) {
        // A new instance per call keeps each call's flag separate from the receiver's own enabled
        // field.
        ModeUpdateLambda lambda = new ModeUpdateLambda(2, continuation);
        // Unboxing throws NullPointerException for a null argument and ClassCastException for a
        // non-Boolean one.
        lambda.enabled = (Boolean) obj;
        return lambda;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Boolean value = (Boolean) obj;
        // The result is discarded; the call only makes a null argument fail here, before any
        // instance is created.
        value.booleanValue();
        ModeUpdateLambda lambda = (ModeUpdateLambda) create(value, (ContinuationHandle) obj2);
        UnitValue unit = UnitValue.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int mode;
        boolean isEnabled = this.enabled;
        ResultChecks.checkResult(obj);
        if (isEnabled) {
            mode = 2;
        } else {
            mode = 1;
        }
        // The check avoids a redundant setMode call; e.g. enabled true with currentMode already 2
        // changes nothing, while currentMode 1 is switched to 2.
        if (ModeManager.currentMode != mode) {
            ModeManager.setMode(mode);
        }
        return UnitValue.INSTANCE;
    }
}
