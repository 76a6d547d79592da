/*
 * Runnable that passes two network types to the monitor's listener when run, so the notification
 * can be handed to whatever executes runnables.
 */
package app.core;

public final class InvokeRunnable implements Runnable {
    public final int kind;
    public final NetworkMonitor monitor;
    public final NetworkType nt;
    public final NetworkType otherNt;

    public InvokeRunnable(NetworkMonitor networkMonitor, NetworkType networkType, NetworkType otherNetworkType, int kind) {
        this.kind = kind;
        this.monitor = networkMonitor;
        this.nt = networkType;
        this.otherNt = otherNetworkType;
    }

    @Override
    public final void run() {
        // Both kinds make the same call, so kind only tells instances apart; the listener is read
        // from the monitor when run executes, not when the runnable is built.
        switch (this.kind) {
            case 0:
                this.monitor.listener.invoke(this.nt, this.otherNt);
                return;
            default:
                this.monitor.listener.invoke(this.nt, this.otherNt);
                return;
        }
    }
}
