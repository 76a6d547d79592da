/*
 * When j is invoked, cancels an in-flight call: it marks the call, cancels its exchange if there
 * is one, closes its socket if there is one, and then notifies the call's listener.
 */
package app.net;

import java.net.Socket;

public final class SocketCanceler extends q6.e_2 {
    public final h6.i_2 call;

    public SocketCanceler(h6.i_2 call) {
        this.call = call;
    }

    // Cancels the call once: aborts the running exchange and closes the raw socket.
    @Override
    public final void j() {
        h6.i_2 call = this.call;
        // Flag n is set before any cleanup starts, so a second or reentrant call returns at once
        // and does nothing.
        if (call.n) {
            return;
        }
        call.n = true;
        h6.e_2 exchange = call.o;
        if (exchange != null) {
            ((i6.e_2) exchange.e).cancel();
        }
        h6.k_2 socketHolder = call.p;
        if (socketHolder != null) {
            Socket socket = socketHolder.c;
            if (socket != null) {
                e6.c_2.d(socket);
            }
        }
        // The listener is notified even when the call had no exchange or socket yet.
        call.d.canceled(call);
    }
}
