// Stand-in for libXray's tun2socks settings (see LibXray.java).
package libXray;

/**
 * startTun2Socks here ignores this object, so these settings change nothing.
 */
public final class Tun2SocksConfig {
    private String proxy = "";
    private String device = "";
    private long mtu;
    private String logLevel = "";
    private long mark;

    public void setProxy(String proxy) { this.proxy = proxy; }
    public void setDevice(String device) { this.device = device; }
    public void setMTU(long mtu) { this.mtu = mtu; }
    public void setLogLevel(String logLevel) { this.logLevel = logLevel; }
    public void setMark(long mark) { this.mark = mark; }
}
