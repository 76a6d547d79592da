/*
 * Wraps a no-argument block as a two-argument suspend function; both modes behave the same,
 * running the block once and returning i_2.a.
 */
package app.ui;

import coroutine.context.d_2;

import l5.a_2;
import l5.p_2;

import u5.z_2;

import z4.i_2;

public final class RunBlockSuspendFunction extends e5.j_2 implements p_2 {
    public final int mode;

    public final a_2 block;

    public RunBlockSuspendFunction(a_2 function0, d_2 continuation, int i) {
        super(2, continuation);
        this.mode = i;
        this.block = function0;
    }

    @Override
    public final d_2 create(Object obj, d_2 continuation) {
        // A copy keeps the same block; mode 0 stays 0 and every other mode becomes 1.
        switch (this.mode) {
            case 0:
                return new RunBlockSuspendFunction(this.block, continuation, 0);
            default:
                return new RunBlockSuspendFunction(this.block, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // Each call builds a fresh instance for the given continuation and runs it
                // directly; its result is discarded and i_2.a is returned.
                RunBlockSuspendFunction runBlockSuspendFunction = (RunBlockSuspendFunction) create((z_2) obj, (d_2) obj2);
                i_2 unit = i_2.a;
                runBlockSuspendFunction.invokeSuspend(unit);
                return unit;
            default:
                RunBlockSuspendFunction runBlockSuspendFunction2 = (RunBlockSuspendFunction) create((z_2) obj, (d_2) obj2);
                i_2 unit2 = i_2.a;
                runBlockSuspendFunction2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.mode) {
            case 0:
                // r5.j_2.u runs on the incoming value before the block, so the block is reached
                // only after that call returns normally.
                r5.j_2.u(obj);
                this.block.invoke();
                return i_2.a;
            default:
                r5.j_2.u(obj);
                this.block.invoke();
                return i_2.a;
        }
    }
}
