/*
 * Packs a deferred action into one Runnable. The constructor stores an integer opcode with a
 * receiver and a payload. run() switches on the opcode, casts both operands to the types that
 * branch expects, and performs the action. No operand types are checked up front, so a wrong
 * pairing of opcode and operands only fails with a ClassCastException once run() executes.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.view.View
import app.core.NetworkMonitor
import app.core.NetworkType
import app.font.TypefaceCallback
import app.motion.ViewTagTransition
import io.appmetrica.analytics.AdRevenue
import io.appmetrica.analytics.AnrListener
import io.appmetrica.analytics.DeferredDeeplinkListener
import io.appmetrica.analytics.DeferredDeeplinkParametersListener
import io.appmetrica.analytics.ExternalAttribution
import io.appmetrica.analytics.Revenue
import io.appmetrica.analytics.billing.impl.j_2
import io.appmetrica.analytics.billinginterface.internal.ProductInfo
import io.appmetrica.analytics.coreapi.event.AppMetricaEvent
import io.appmetrica.analytics.ecommerce.ECommerceEvent
import io.appmetrica.analytics.impl.Ic
import io.appmetrica.analytics.impl.Jf
import io.appmetrica.analytics.impl.O0
import io.appmetrica.analytics.impl.Q0
import io.appmetrica.analytics.impl.Rf
import io.appmetrica.analytics.impl.Y
import io.appmetrica.analytics.impl.f9
import io.appmetrica.analytics.impl.ha
import io.appmetrica.analytics.impl.mb
import io.appmetrica.analytics.plugins.PluginErrorDetails
import io.appmetrica.analytics.profile.UserProfile
import app.ui.CancelHandler
import app.ui.SettingsFragment
import app.tunnel.ui.ObservableTunnel
import app.server.ToggleTileJob
import app.server.ServerRepository
import org.amnezia.awg.QuickTileService
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.vless.VlessService
import androidx.databinding.a_2
import app.coroutine.ContinuationUtils
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * Runs one of several deferred actions; [opcode] selects the action and
 * [receiver] and [payload] are its two operands.
 */
class DispatchRunnable : Runnable {
    /**
     * Chooses the branch in run(). Values 0 to 25 have their own branch, and any other value falls
     * through to the view-tagging branch.
     */
    val opcode: Int
    val receiver: Any?
    val payload: Any?

    constructor(receiver: Any?, opcode: Int, payload: Any?) {
        this.opcode = opcode
        this.receiver = receiver
        this.payload = payload
    }

    /**
     * Fixes opcode 22, so the list and handler reach the cancel-handler branch.
     */
    constructor(receiver: ArrayList<*>, payload: CancelHandler, ignored: SettingsFragment?) : this(receiver, 22, payload)

    /**
     * Fixes opcode 25, with the context as receiver and the string as payload for the version
     * report branch.
     */
    constructor(fragment: TunnelListFragment, receiver: Context, payload: String) : this(receiver, 25, payload)

    override fun run() {
        when (opcode) {
            0 -> {
                val receiver = receiver as SerialTaskQueue
                val command = payload as Runnable
                // The finally block makes scheduleNext run even when the command throws, so one
                // failing task does not stall the queue; the exception still propagates out of
                // run().
                try {
                    command.run()
                } finally {
                    receiver.scheduleNext()
                }
            }
            1 -> {
                val receiver = this.receiver as NetworkMonitor
                val callback = payload as NetworkType
                // Passes the stored type as the first argument and NetworkType.NONE as the second
                // to the monitor's onChange function.
                receiver.onChange.invoke(callback, NetworkType.NONE)
            }
            2 -> (receiver as TypefaceCallback).onTypefaceLoaded(payload as android.graphics.Typeface)
            // Opcodes 3 to 20 only cast both operands and hand them to a static a overload, with
            // the payload's type picking the overload. For example, opcode 6 with a Throwable
            // reaches Q0.a(Q0, Throwable).
            3 -> Ic.a(receiver as Ic, payload as List<*>)
            4 -> O0.a(receiver as O0, payload as PluginErrorDetails)
            5 -> Q0.a(receiver as Q0, payload as AdRevenue)
            6 -> Q0.a(receiver as Q0, payload as Throwable)
            7 -> Q0.a(receiver as Q0, payload as DeferredDeeplinkParametersListener)
            8 -> Q0.a(receiver as Q0, payload as List<*>)
            9 -> Q0.a(receiver as Q0, payload as DeferredDeeplinkListener)
            10 -> Q0.a(receiver as Q0, payload as ECommerceEvent)
            11 -> Q0.a(receiver as Q0, payload as ExternalAttribution)
            12 -> Q0.a(receiver as Q0, payload as AnrListener)
            13 -> Q0.a(receiver as Q0, payload as android.location.Location)
            14 -> Q0.a(receiver as Q0, payload as UserProfile)
            15 -> Q0.a(receiver as Q0, payload as Revenue)
            16 -> Q0.a(receiver as Q0, payload as AppMetricaEvent)
            17 -> f9.a(receiver as Jf, payload as Rf)
            18 -> f9.a(receiver as f9, payload as Jf)
            19 -> ha.a(receiver as Jf, payload as ha)
            20 -> mb.a(receiver as mb, payload as Y)
            21 -> {
                val service = receiver as VlessService
                val intent = payload as Intent
                // A failed start is logged and rolled back: stopTunnel runs and the static running
                // flag is cleared.
                try {
                    service.startTunnel(intent)
                } catch (e: Throwable) {
                    android.util.Log.e("Tunnelo/Vless", "start failed", e)
                    service.stopTunnel()
                    VlessService.running = false
                }
            }
            22 -> {
                @Suppress("UNCHECKED_CAST")
                val activeHandlers = receiver as ArrayList<CancelHandler>
                val handler = payload as CancelHandler
                // The contains check makes this branch a no-op once the handler has been removed,
                // so a_2.a runs at most once per list entry even if this runnable is posted twice.
                if (activeHandlers.contains(handler)) {
                    activeHandlers.remove(handler)
                    a_2.a(handler.state, handler.owner.view)
                }
            }
            23 -> j_2.a(receiver as j_2, payload as ProductInfo)
            24 -> {
                val service = this.receiver as QuickTileService
                val tunnel = payload as ObservableTunnel
                // Launches ToggleTileJob in a scope obtained from the service, so run() returns at
                // once and the toggle proceeds asynchronously.
                ContinuationUtils.scopeOf(service).launch(block = ToggleTileJob(tunnel, service, null))
            }
            25 -> {
                val context = receiver as Context?
                val deviceId = payload as String
                // Failures are ignored.
                runCatching {
                    // A null context throws from !! inside runCatching and is dropped like any
                    // other failure.
                    ServerRepository.reportAppVersion(context!!, deviceId)
                }
            }
            else -> {
                val handler = receiver as ViewTagTransition
                @Suppress("UNCHECKED_CAST")
                val tracked = payload as Array<View>
                // A value of -1 disables either step. Setting happens before clearing, so if both
                // ids are the same, say 5, every view ends with tag 5 set to null.
                if (handler.setTagId != -1) {
                    for (view in tracked) {
                        view.setTag(handler.setTagId, System.nanoTime())
                    }
                }
                if (handler.clearTagId != -1) {
                    for (view in tracked) {
                        view.setTag(handler.clearTagId, null)
                    }
                }
            }
        }
    }
}
