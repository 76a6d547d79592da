/*
 * Bundles one-argument conversions in one (Any?) -> Any? class, with kind choosing the branch; the
 * SplitListActivity constructor ignores its argument and picks 26. Each branch casts p1 to its
 * expected type, so a mismatched argument throws ClassCastException.
 */
package app.localization

import io.appmetrica.analytics.impl.po
import io.appmetrica.analytics.impl.tf
import org.amnezia.awg.activity.SplitListActivity
import app.server.ConnectionSnapshot
import app.server.ServerInfo
import v6.Token
import x6.PublicKey2

/**
 * A single [Function1] whose behaviour is selected by [kind].
 */
class ValueFormatter(val kind: Int) : (Any?) -> Any? {
    constructor(@Suppress("UNUSED_PARAMETER") activity: SplitListActivity) : this(26)

    override fun invoke(p1: Any?): Any? = when (kind) {
        // Masking with 0xFF keeps negative bytes within 00..ff: byte -1 gives "ff", not
        // "ffffffff".
        0 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
        1 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
        // A null Int formats as the string "null".
        2 -> (p1 as Int?).toString()
        3 -> (p1 as Int?).toString()
        4 -> (p1 as Int?).toString()
        5 -> (p1 as Int?).toString()
        6 -> (p1 as Int?).toString()
        7 -> (p1 as Int?).toString()
        8 -> (p1 as Int?).toString()
        9 -> (p1 as Int?).toString()
        10 -> (p1 as Int?).toString()
        11 -> (p1 as PublicKey2).encoded()
        12 -> (p1 as Token).toString()
        13 -> (p1 as String).toString()
        14 -> (p1 as PublicKey2).encoded()
        15 -> po.a(p1 as String)
        16 -> po.a(p1 as ByteArray)
        17 -> tf.a(p1 as String)
        18 -> tf.a(p1 as ByteArray)
        19 -> p1!!.toString()
        20 -> p1 == null
        21 -> (p1 as String).trim()
        // False for an empty line or one starting with '#'; nothing is trimmed first, so " #x"
        // passes.
        22 -> (p1 as String).length > 0 && !p1.startsWith("#")
        // Keeps only the text before the first '#', trimmed: " a # b" gives "a".
        23 -> (p1 as String).substringBefore('#').trim()
        24 -> (p1 as String).length > 0
        25 -> { p1 as String; Object() }
        // Strips a single-host prefix length from an address
        26 -> { var t = (p1 as String); if (t.endsWith("/32")) t.removeSuffix("/32") else if (t.endsWith("/128")) t.removeSuffix("/128") else t }
        else -> { val p = p1 as Pair<*, *>; val k = p.first as ServerInfo; val m = p.second as ConnectionSnapshot; "${k.id}:${m.state}:${m.count}" }
    }
}
