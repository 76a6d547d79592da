/*
 * Resumption object for ServerStatus.emit: it keeps the value it resumes with, sets label's sign
 * bit (label 2 becomes -2147483646), then calls emit again with itself.
 */
package app.core;

public final class EmitContinuation1 extends e5.c_2 {
    public Object result;
    public int label;
    public final ServerStatus this$0;

    public EmitContinuation1(ServerStatus serverStatus, c5.d_2 continuation) {
        super(continuation);
        this.this$0 = serverStatus;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.emit(null, this);
    }
}
