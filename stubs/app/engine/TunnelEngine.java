// Stand-in for the native AmneziaWG tunnel engine, which no registry serves.
package app.engine;

import java.util.HashSet;
import java.util.Set;

/** Keeps tunnels "on" by handle; it reads no packets from the tun fd and sends none. */
public final class TunnelEngine {
    private static final Set<Integer> handles = new HashSet<>();
    private static int nextHandle = 1;

    private TunnelEngine() {
    }

    /** Turns a tunnel on over the tun fd with its wg-quick config; returns its handle, or -1 if it cannot run. */
    public static synchronized int turnOn(String name, int tunFd, String config) {
        if (tunFd < 0 || config.isEmpty()) {
            return -1;
        }
        handles.add(nextHandle);
        return nextHandle++;
    }

    /** Turns off the tunnel with this handle. */
    public static synchronized void turnOff(int handle) {
        handles.remove(handle);
    }
}
