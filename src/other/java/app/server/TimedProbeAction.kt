/*
 * Wraps a ServerRepository.httpGetText call for host, with a fixed 10000 argument, as a
 * no-argument function whose result is the fetched text.
 */
package app.server

import kotlin.jvm.internal.Ref

class TimedProbeAction(private val host: String, private val ref: Ref.ObjectRef<String>, private val mode: Int) : () -> Any?  {
    override fun invoke(): Any? {
        return when (this.mode) {
            0 -> {
                // ref.element is read at invoke time, so a later assignment to the ref is what
                // gets used.
                val text = ServerRepository.httpGetText(10000, this.host, this.ref.element)
                text
            }
            else -> {
                val text2 = ServerRepository.httpGetText(10000, this.host, this.ref.element)
                text2
            }
        }
    }
}
