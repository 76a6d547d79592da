// Stand-in for the VLESS core libXray (gomobile bindings), which no registry serves: it keeps
// what it is given, moves no packets, and reports success.
package libXray;

public final class LibXray {
    private static DialerController dialer;
    private static boolean xrayRunning;
    private static int tunFd = -1;

    private LibXray() {
    }

    public static void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    /** Prepares the data folder; returns an empty error text. */
    public static String initXray(String dataDir) {
        return "";
    }

    /** "Starts" xray with the config file; returns an empty error text, or one when the file is missing. */
    public static String runXray(String dataDir, String configPath, long maxMemory) {
        if (!new java.io.File(configPath).isFile()) return "no config at " + configPath;
        xrayRunning = true;
        return "";
    }

    public static String xrayVersion() {
        return "stand-in";
    }

    /** Takes the tun descriptor; returns an empty error text, or one when xray is not running. */
    public static String startTun2Socks(Tun2SocksConfig config, int fd) {
        if (!xrayRunning) return "xray is not running";
        tunFd = fd;
        return "";
    }

    public static void stopTun2Socks() {
        tunFd = -1;
    }

    public static void stopXray() {
        xrayRunning = false;
    }
}
