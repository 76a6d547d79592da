/*
 * Resumption object for NetworkMonitor.resolve: it keeps the resumed value plus an extra int slot
 * I$0, sets label's sign bit (label 1 becomes -2147483647), and calls resolve again with itself.
 */
package app.core;

public final class ResolveContinuation extends e5.c_2 {
    public int I$0;
    public Object result;
    public int label;
    public final NetworkMonitor this$0;

    public ResolveContinuation(NetworkMonitor networkMonitor, e5.c_2 continuation) {
        super(continuation);
        this.this$0 = networkMonitor;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resolve(this);
    }
}
