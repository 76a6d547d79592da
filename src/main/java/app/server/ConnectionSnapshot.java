/*
 * Immutable holder for a count, a limit and a TunnelState; both numbers are boxed Integers and may
 * be null.
 */
package app.server;

public final class ConnectionSnapshot {

    public final Integer count;
    public final Integer limit;
    public final TunnelState state;

    public ConnectionSnapshot(Integer count, Integer limit, TunnelState state) {
        this.count = count;
        this.limit = limit;
        this.state = state;
    }
}
