package app.tunnel.servers

/** A pending answer (yes or no) that a fragment keeps until it arrives. */
fun interface BooleanCallback {
    fun invoke(value: Boolean)
}
