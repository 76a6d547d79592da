// Stand-in for libXray's socket-protect callback (see LibXray.java).
package libXray;

public interface DialerController {
    /** Called with each outgoing socket so the app can keep it out of the tunnel. */
    void protectFd(String network, int fd);
}
