/*
 * Packs a deferred action with up to three operands into a Runnable. run() switches on opcode and
 * casts receiver, payload and extra to the types its branch expects. The branches start an emoji
 * font load on a given executor, finish an update dialog by installing the APK or showing a toast,
 * forward to analytics library classes, and end a fragment view transition. Wrong operand types
 * fail only when run() casts them.
 */
package app.ui.action

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import app.rednomadvpn.client.R
import app.update.UpdateUi
import app.ui.AnimationInfo
import app.ui.SettingsFragment
import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.AppMetricaLibraryAdapterConfig
import io.appmetrica.analytics.impl.Ai
import io.appmetrica.analytics.impl.Ga
import io.appmetrica.analytics.impl.O0
import io.appmetrica.analytics.impl.Q0
import io.appmetrica.analytics.impl.e0_2
import io.appmetrica.analytics.impl.zi
import io.appmetrica.analytics.plugins.PluginErrorDetails
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import app.dispatch.AlertDialogHost
import app.coroutine.ContinuationUtils
import app.support.CoroutineBuilders
import app.install.ApkInstaller

/**
 * Runs one of several deferred actions; [opcode] selects the action and
 * [receiver], [payload] and [extra] are its operands.
 */
class ActionRunnable : Runnable {
    /**
     * Opcodes 0 to 7 have their own branches; any other value takes the fragment transition
     * branch.
     */
    val opcode: Int
    val receiver: Any?
    val payload: Any?
    val extra: Any?

    constructor(receiver: Any?, payload: Any?, opcode: Int, extra: Any?) {
        this.opcode = opcode
        this.receiver = receiver
        this.payload = payload
        this.extra = extra
    }

    override fun run() {
        when (opcode) {
            0 -> {
                val receiver = receiver as ConnectCallback
                val command = payload as ContinuationUtils
                val executor = extra as ThreadPoolExecutor
                // Everything from loading the provider to starting the load sits in one try. A
                // missing provider, a loader of another type or a load failure all reach onFailed
                // and shut the executor down.
                try {
                    val font = CoroutineBuilders.loadFontProvider(receiver.context)
                    if (font != null) {
                        val fontLoader = font.loader as ExecutorFontLoader
                        // Stores the executor under the loader's lock before load is called, so
                        // the loader already holds it when loading starts.
                        synchronized(fontLoader.lock) {
                            fontLoader.executor = executor
                        }
                        (font.loader as ClickListener).load(
                            FailoverAction(command, executor)
                        )
                    } else {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                } catch (error: Throwable) {
                    command.onFailed(error)
                    executor.shutdown()
                }
            }
            1 -> {
                val receiver = receiver as AlertDialogHost
                val activity = payload as Activity
                val apkFile = extra as File?
                if (UpdateUi.activeDialog === receiver) {
                    UpdateUi.activeDialog = null
                }
                // Reads and resets the cancelled flag together, so one cancellation suppresses
                // only this completion.
                val cancelled = UpdateUi.cancelled
                UpdateUi.cancelled = false
                if (receiver.isShowing) {
                    receiver.dismiss()
                }
                // Nothing is shown for a finishing or destroyed activity or a cancelled update.
                // Otherwise a null file shows the update_failed toast, and a false result from
                // install shows the update_permission_needed toast.
                if (!activity.isFinishing && !activity.isDestroyed && !cancelled) {
                    if (apkFile == null) {
                        runCatching {
                            Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
                        }
                    } else if (!ApkInstaller.install(activity, apkFile)) {
                        runCatching {
                            Toast.makeText(activity, R.string.update_permission_needed, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            // Opcodes 2 to 7 only cast the three operands and pass them to a static a overload of
            // the named class.
            2 -> O0.a(
                receiver as O0,
                payload as PluginErrorDetails,
                extra as String
            )
            3 -> Q0.a(
                receiver as Q0,
                payload as String,
                extra as Throwable
            )
            4 -> Q0.a(
                receiver as Q0,
                payload as Context,
                extra as AppMetricaConfig
            )
            5 -> Q0.a(
                receiver as Q0,
                payload as String,
                extra as List<*>
            )
            6 -> e0_2.a(
                receiver as e0_2,
                payload as Context,
                extra as AppMetricaLibraryAdapterConfig
            )
            7 -> zi.a(
                receiver as zi,
                payload as Ga,
                extra as Ai
            )
            else -> {
                val fragment = receiver as SettingsFragment
                val view = payload as View
                val listener = extra as AnimationInfo
                // Ends the container's transition for the view before telling the listener it
                // completed.
                fragment.container.endViewTransition(view)
                listener.complete()
            }
        }
    }
}
