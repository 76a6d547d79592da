package split

/** The split-tunnelling lists a starting tunnel applies: CIDR routes and package names kept out of it. */
object SplitTunnelConfig {
    @Volatile
    var excludedRoutes: List<String>? = null

    @Volatile
    var excludedApps: List<String>? = null
}
