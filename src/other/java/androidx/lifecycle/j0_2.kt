/*
 * Holds suspend helpers that handle a tunnel list, a log viewer, a protocol settings screen and an
 * app picker, moving blocking work onto Dispatchers.IO and UI updates back onto the main thread.
 * Several helpers take Ref holders so that their results and flags stay visible to the caller
 * after they return. syncLogEntries expects its offset and wasAtBottom holders to carry over
 * between calls, one batch after another.
 */
package androidx.lifecycle

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.TunnelState
import bridge.BridgeManager
import config.TunnelConfig
import files.LogFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import logs.LogLine
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.activity.ProtocolSettingsActivity
import org.amnezia.awg.fragment.AppListDialogFragment
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.vless.VlessService
import protocol.Protocol
import protocol.ProtocolType
import app.tunnel.ui.ObservableTunnel
import app.update.UpdateUi

object j0_2 {

    suspend fun guardedBlock(mutex: Mutex, block: suspend CoroutineScope.() -> Unit) {
        // Holding the mutex serialises runs, and coroutineScope waits for every child launched by
        // block before the lock is released.
        mutex.withLock {
            coroutineScope {
                block()
            }
        }
    }

    suspend fun loadDevice(device: ObservableTunnel, tunnelManager: TunnelManager, config: TunnelConfig?): TunnelConfig {
        // The config is applied on the IO dispatcher, then stored and announced on the caller's
        // dispatcher.
        val loadedConfig = withContext(Dispatchers.IO) {
            tunnelManager.applyConfig(device, config)
        }
        device.config = loadedConfig
        device.notifyPropertyChanged(6)
        // The config is stored and announced before the non-null assertion, so a null result still
        // reaches the device before this throws.
        return loadedConfig!!
    }

    suspend fun stopVlessLogging(
        activity: LogViewerActivity,
        holder: Ref.ObjectRef<LogFile?>,
        failure: Ref.ObjectRef<Throwable?>,
    ) {
        try {
            val fileHolder = activity.fileSaver
            // From Android Q the save runs on IO; on older releases it runs on Main.immediate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                holder.element = withContext(Dispatchers.IO) { fileHolder.save() }
            } else {
                holder.element = withContext(Dispatchers.Main.immediate) { fileHolder.save() }
            }
            // With no file there is nothing to write, and failure is left untouched.
            val logFile = holder.element ?: return
            logFile.outputStream.write(activity.readLogBytes())
        } catch (t: Throwable) {
            // A failed write deletes any partly written file, and the error goes to the failure
            // holder instead of being thrown.
            val logFile = holder.element
            if (logFile != null) {
                withContext(Dispatchers.IO) { logFile.delete() }
            }
            failure.element = t
        }
    }

    suspend fun syncLogEntries(
        activity: LogViewerActivity,
        wasAtBottom: Ref.BooleanRef,
        offset: Ref.IntRef,
        entries: ArrayList<LogLine>,
        limit: Int,
    ) {
        val recyclerView = activity.recyclerView
        val entryCount = entries.size
        // This is read before rows change, so auto-scroll below happens only if the list was
        // already at the bottom.
        val isAtBottom = recyclerView != null && !recyclerView.canScrollVertically(1)
        if (wasAtBottom.element) {
            // Refresh the row that was last before this batch.
            val adapter = activity.logAdapter
            adapter.a.c(offset.element - 1, 1, null)
            wasAtBottom.element = false
        }

        val lines = activity.logLines
        val capacity = lines.V() + entryCount
        if (capacity >= limit) {
            // For example, with lines.V() at 98, 7 new entries and a limit of 100, capacity is 105
            // and 6 lines are dropped, leaving room below the limit.
            val toRemove = capacity - limit + 1
            if (toRemove > 0) {
                if (toRemove > lines.V()) {
                    throw ArrayIndexOutOfBoundsException()
                }
                // Drop the oldest lines from the head of the ring buffer, wrapping around if needed.
                @Suppress("UNCHECKED_CAST")
                val elements = lines.d as Array<Any?>
                var end = elements.size
                val head = lines.a
                // Example: 8 slots, head 6 and 6 to remove clears slots 6 and 7, then wraps to
                // clear 0 through 3 and sets the head to 4.
                if (toRemove < end - head) {
                    end = head + toRemove
                }
                for (i in head until end) {
                    elements[i] = null
                }
                val removedAtHead = end - lines.a
                val wrapped = toRemove - removedAtHead
                lines.a = lines.c and (lines.a + removedAtHead)
                if (wrapped > 0) {
                    for (i in 0 until wrapped) {
                        elements[i] = null
                    }
                    lines.a = wrapped
                }
            }
            val adapter = activity.logAdapter
            adapter.a.e(0, toRemove)
            // Offset moves back by the same count so that it stays aligned with the trimmed rows.
            offset.element -= toRemove
        }

        for (entry in entries) {
            lines.a(entry)
        }
        // The caller's list is emptied so the next batch starts fresh.
        entries.clear()
        val adapter = activity.logAdapter
        adapter.a.d(offset.element, lines.V() - offset.element)
        // Offset now marks where the next batch's rows begin.
        offset.element = lines.V()

        if (isAtBottom) {
            activity.recyclerView?.i0(lines.V() - 1)
        }
    }

    suspend fun updateProtocolView(activity: ProtocolSettingsActivity, view: TextView, text: CharSequence, button: View) {
        UpdateUi.checkForUpdate(activity, false)
        // The text is set and the button re-enabled only after checkForUpdate returns.
        view.text = text
        button.isClickable = true
    }

    suspend fun loadApps(dialog: AppListDialogFragment, pm: PackageManager, activity: FragmentActivity) {
        val apps = ArrayList<Any?>()
        try {
            withContext(Dispatchers.IO) {
                dialog.collectApps(pm, apps)
            }
            // Apps are ordered by their string form, ignoring case.
            apps.sortWith(Comparator { first, second ->
                String.CASE_INSENSITIVE_ORDER.compare(first.toString(), second.toString())
            })

            withContext(Dispatchers.Main.immediate) {
                dialog.showApps(apps)
            }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main.immediate) {
                dialog.onAppsFailed(activity, t)
            }
        }
    }

    /**
     * Stops the running tunnel, waits briefly, then connects to the next region
     * that has not been tried yet, using the protocol chosen for it.
     */
    suspend fun switchRegion(fragment: TunnelListFragment, initialRegion: String?, view: View) {
        val selectContext: android.content.Context = fragment.U()
        if (VlessService.isRunning) {
            val stop = Intent(selectContext, VlessService::class.java).setAction("org.amnezia.awg.vless.STOP")
            selectContext.startService(stop)
        }
        val activeDevice = fragment.servers.firstOrNull { it.state == TunnelState.UP }
        if (activeDevice != null) {
            // A failure to take the active tunnel down is ignored so that the switch still goes
            // ahead.
            runCatching {
                fragment.setTunnelState(activeDevice, false, view)
            }
        }
        ProtocolType.stopBridge()
        BridgeManager.stop()
        // Stopping waits 400 ms before the next region is probed.
        delay(400L)
        Log.i("TunnelListFragment", "switchRegion: probing candidates, tried=${fragment.triedRegions}")
        val next = withContext(Dispatchers.IO) { fragment.nextUntriedRegion() }
        // With every region tried, the user is told and nothing is started.
        if (next == null) {
            Log.w("TunnelListFragment", "auto: no untried region left after $initialRegion")
            fragment.postToMain { fragment.showNoRegionLeft() }
            return
        }
        Log.i("TunnelListFragment", "auto: $initialRegion carries no data; switching to ${next.name}")
        // The region is marked as tried before connecting, so a later switch skips it; the
        // failover, transport and timeout flags are cleared for the new attempt.
        fragment.triedRegions.add(next.name)
        fragment.selectedRegion = next.name
        fragment.regionFailoverTried = false
        fragment.transportSwitchTried = false
        fragment.timedOut = false
        fragment.startConnection(true)
        fragment.job = null
        // Ordinal 0 picks the path from the protocol set for the region, ordinal 1 always uses
        // connectServer, and ordinal 2 always uses the VLESS path.
        when (ProtocolType.current(fragment.U()).ordinal) {
            0 -> if (ProtocolType.forRegion(fragment.U(), next.name) == Protocol.VLESS) {
                TunnelListFragment.startVlessOrFallback(fragment, next.name, view)
            } else {
                fragment.connectServer(next.name, view)
            }
            1 -> fragment.connectServer(next.name, view)
            2 -> TunnelListFragment.startVlessOrFallback(fragment, next.name, view)
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
