package app.tunnel

/** Whether a tunnel is up or down; TOGGLE, as a command, asks for the other one. */
enum class TunnelState { UP, DOWN, TOGGLE }
