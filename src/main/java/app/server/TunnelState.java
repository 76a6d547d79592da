/*
 * Three tunnel states, declared in the order up, partial, down.
 */
package app.server;

public enum TunnelState {
    UP,
    PARTIAL,
    DOWN
}
