package app.tunnel.ui

/** How far an UP tunnel has got: CONNECTING while the backend brings it up, CONNECTED once it runs. */
enum class TunnelStatus { DISCONNECTED, CONNECTING, CONNECTED }
