/*
 * Wraps a ServerRepository.postJson call as a no-argument function, so the call can be handed on
 * and run later.
 */
package app.server

import kotlin.jvm.internal.Ref

class ProbeAction(private val first: String, private val second: String, private val ref: Ref.ObjectRef<String>, private val mode: Int) : () -> Any?  {
    override fun invoke(): Any? {

        return when (this.mode) {
            0 -> {
                // ref.element is read when invoke runs, not at construction, so a value set on the
                // ref afterwards is the one sent.
                val value = ServerRepository.postJson(this.first, this.second, this.ref.element)
                value
            }
            else -> {
                val value = ServerRepository.postJson(this.first, this.second, this.ref.element)
                value
            }
        }
    }
}
