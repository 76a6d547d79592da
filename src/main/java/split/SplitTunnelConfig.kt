package split

/**
 * The split-tunnel settings a tunnel start applies, in one place for both transports:
 * app.server.SplitListLoader writes them, VpnTunnelService (WireGuard) and VlessService read them.
 */
object SplitTunnelConfig {
    /** The chosen mode; [SplitMode.OFF] sends everything through the tunnel. */
    @Volatile
    var mode: SplitMode = SplitMode.ON

    /** The server's ranges and the user's site prefixes (CIDR text). */
    @Volatile
    var ruIps: List<String> = emptyList()

    /** The prefixes to leave out of the tunnel's routes; null when the mode leaves none out. */
    val excludedRoutes: List<String>?
        get() = ruIps.takeIf { mode != SplitMode.OFF }

    /** The packages that bypass the tunnel (server list and the user's apps); null when none do. */
    @Volatile
    var excludedApps: List<String>? = null
        get() = field.takeIf { mode != SplitMode.OFF }
}
