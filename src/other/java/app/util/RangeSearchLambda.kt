/*
 * Packs three unrelated two-argument functions behind one Function2, chosen by kind and configured
 * by arg. Codes 0 and 1 search a CharSequence from a start index for the next delimiter and return
 * (index, length) or null. Any other code handles a change between two NetworkType values for an
 * Application. Arguments are cast without checks, so a wrong pairing of kind, arg and parameters
 * fails with ClassCastException when invoked.
 */
package app.util

import android.util.Log
import androidx.window.layout.b0_2
import app.core.NetworkType
import org.amnezia.awg.Application
import u5.a0_2

class RangeSearchLambda(
    val kind: Int,
    val arg: Any?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                // Next occurrence of any delimiter char: (index, length 1).
                return ((p1 as CharSequence).indexOfAny((arg as CharArray), (p2 as Int), false)).takeIf { it >= 0 }?.let { index -> Pair(index, 1) }
            }
            1 -> {
                // Next occurrence of any delimiter string: (index, length of the matched string).
                val sequence = p1 as CharSequence
                val strings = arg as List<String>
                val startIndex = p2 as Int
                // One delimiter uses plain indexOf. With several, each position is tried in turn
                // and the first listed string matching there wins, so list order decides ties:
                // ["a", "ab"] on "xab" from 0 gives (1, 1). An empty list never matches and yields
                // null.
                val found: Pair<Int, String>? = if (strings.size == 1) {
                    val string = strings.single()
                    val index = sequence.indexOf(string, startIndex)
                    if (index >= 0) Pair(index, string) else null
                } else {
                    var match: Pair<Int, String>? = null
                    // A negative start is clamped to 0. The loop runs up to length inclusive, so
                    // an empty delimiter can still match at the very end.
                    val start = if (startIndex >= 0) startIndex else 0
                    // Strings use regionMatches and other CharSequence types use startsWith; both
                    // compare case-sensitively.
                    if (sequence is String) {
                        for (index in start..sequence.length) {
                            val matching = strings.firstOrNull { it.regionMatches(0, sequence, index, it.length, false) }
                            if (matching != null) {
                                match = Pair(index, matching)
                                break
                            }
                        }
                    } else {
                        for (index in start..sequence.length) {
                            val matching = strings.firstOrNull { sequence.startsWith(it, index, false) }
                            if (matching != null) {
                                match = Pair(index, matching)
                                break
                            }
                        }
                    }
                    match
                }
                return found?.let { Pair(it.first, it.second.length) }
            }
            else -> {
                // Network change callback: reconnect on a new network, wait when it is lost.
                val application = arg as Application
                val oldType = p1 as NetworkType
                val newType = p2 as NetworkType
                Log.i(
                    "AmneziaWG/Application",
                    "NetworkState callback: Network changed: $oldType -> $newType"
                )
                Log.i(
                    "AmneziaWG/Application",
                    "onNetworkChange called: $oldType -> $newType"
                )
                // Losing the network only logs and returns, and no further work is launched until
                // a type other than NONE arrives.
                if (newType == NetworkType.NONE) {
                    Log.i(
                        "AmneziaWG/Application",
                        "Network lost, waiting for new connection..."
                    )
                    return Unit
                }
                // Passes the application's scope and a b0_2 built from the application and both
                // network types.
                a0_2.m(
                    application.applicationScope,
                    null,
                    b0_2(application, oldType, newType, null, 3),
                    3
                )
                return Unit
            }
        }
    }
}
