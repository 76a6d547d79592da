/*
 * Bundles several one-step suspending blocks behind one class, chosen by kind, and none of them
 * suspends. They attach a lifecycle scope observer, open a log file writer and deliver error
 * reports. Others write preference values, re-provision a region config, copy log lines into a
 * builder, and remove a user app or site returning a restore action. The rest sync user lists, add
 * a user app, load split settings, replace a fragment's app list, and test identity. Each block
 * reads its inputs from captured and receiver, set at construction or from the value passed to
 * create.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.lifecycle

import action.RestoreAction
import android.content.Context
import android.util.Log
import app.rednomadvpn.client.R
import core.ErrorReports
import app.core.LogFileWriter
import app.core.SettingsKeys
import export.LogExportHolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import org.amnezia.awg.Application
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.activity.SplitListActivity
import org.amnezia.awg.activity.SplitTunnelActivity
import org.amnezia.awg.fragment.AppListDialogFragment
import region.Region
import app.server.ServerRepository
import app.server.UserApp
import app.server.UserListStore
import app.server.UserSite
import app.ui.InstalledApp

class m_2 : SuspendLambda, Function2<Any?, Any?, Any?> {

    // Selects which of the merged blocks this instance runs.
    @JvmField val kind: Int
    @JvmField val captured: Any?
    @JvmField var receiver: Any?

    constructor(captured: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.captured = captured
        this.receiver = null
    }

    constructor(receiver: Any?, captured: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.receiver = receiver
        this.captured = captured
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (kind) {
            // For these kinds the value passed to create becomes receiver, while the next group
            // keeps the receiver given at construction. Any kind outside 0 to 12 is rebuilt as 13.
            0, 3, 4, 5, 9, 11 -> m_2(captured, continuation, kind).also { it.receiver = value }
            1, 2, 6, 7, 8, 10, 12 -> m_2(receiver, captured, continuation, kind)
            else -> m_2(captured, continuation, 13).also { it.receiver = value }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val lambda = create(p1, p2 as Continuation<*>) as m_2
        // Kinds 1, 6, 8, 11 and the fallback return the block's value, and the rest discard it and
        // return Unit.
        return when (kind) {
            1, 6, 8, 11 -> lambda.invokeSuspend(Result.success(Unit))
            0, 2, 3, 4, 5, 7, 9, 10, 12 -> {
                lambda.invokeSuspend(Result.success(Unit))
                Unit
            }
            else -> lambda.invokeSuspend(Result.success(Unit))
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (kind) {
            0 -> {
                result.getOrThrow()
                val scope = receiver as CoroutineScope
                val scopeImpl = captured as LifecycleCoroutineScopeImpl
                val lifecycle = scopeImpl.lifecycle
                // INITIALIZED ranks above only DESTROYED, so the scope's context goes to u5.a0_2.e
                // only when the lifecycle is already destroyed.
                if (lifecycle.currentState.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lifecycle.addObserver(scopeImpl)
                } else {
                    u5.a0_2.e(scope.coroutineContext, null)
                }
                Unit
            }
            1 -> {
                val activity = (captured as LogExportHolder).activity
                result.getOrThrow()
                val directory = receiver as File
                val file = File(directory, "amneziawg-log.txt")
                // mkdirs is tried only when the path is not already a directory. If it fails, the
                // block throws an IOException carrying a localized message.
                if (!directory.isDirectory && !directory.mkdirs()) {
                    val message = activity.getString(R.string.create_output_dir_error)
                    throw IOException(message)
                }
                // FileOutputStream replaces any existing file of that name, and the writer built
                // on it is the block's result.
                val stream = FileOutputStream(file)
                val absolutePath = file.absolutePath
                LogFileWriter(activity, stream, absolutePath, null)
            }
            2 -> {
                result.getOrThrow()
                // The throwable is passed through a.a_2.V, and the outcome is delivered as a
                // collection with captured as the callback.
                val collection = a.a_2.V(receiver as Throwable) as Collection<*>
                val callback = captured as Function1<Any?, Any?>
                ErrorReports.deliver(a5.r_2.a, collection, callback)
                Unit
            }
            // Kinds 3 to 5 each write one value under a fixed key through c. Kinds 4 and 5 call b
            // with the key instead when the text is null or the set is empty.
            3 -> {
                val preferences = receiver as c1.b_2
                result.getOrThrow()
                preferences.c(SettingsKeys.FLAG_KEY, captured as Boolean)
                Unit
            }
            4 -> {
                val preferences = receiver as c1.b_2
                result.getOrThrow()
                val text = captured as String?
                if (text == null) {
                    preferences.b(SettingsKeys.TEXT_KEY)
                } else {
                    preferences.c(SettingsKeys.TEXT_KEY, text)
                }
                Unit
            }
            5 -> {
                val preferences = receiver as c1.b_2
                result.getOrThrow()
                val set = captured as Set<*>
                if (set.isEmpty()) {
                    preferences.b(SettingsKeys.SET_KEY)
                } else {
                    preferences.c(SettingsKeys.SET_KEY, set)
                }
                Unit
            }
            6 -> {
                result.getOrThrow()
                val ctx = (receiver as Application).applicationContext
                val regionId = (captured as Region).regionId

                runCatching {

                    // runCatching catches any exception, so a failure is only logged and the block
                    // returns null.
                    ServerRepository.provisionConfig(
                        ctx, regionId, true
                    )
                }.onSuccess { text ->

                    text?.let {

                        Log.i(
                            "AmneziaWG/ServerRepository",
                            "Reprovisioned $regionId (self-heal)"
                        )
                    }

                }.onFailure { e ->

                    Log.w(
                        "AmneziaWG/ServerRepository",
                        "Reprovision $regionId failed",
                        e
                    )

                }.getOrNull()
            }
            7 -> {
                val builder = captured as StringBuilder
                result.getOrThrow()
                val activity = receiver as LogViewerActivity
                // Entries 0 until logLines.V() are read with d(i), each followed by a newline. Two
                // lines "a" and "b" give "a\nb\n".
                val count = activity.logLines.V()
                for (i in 0 until count) {
                    builder.append(activity.logLines.d(i))
                    builder.append('\n')
                }
                Unit
            }
            8 -> {
                val sites = UserListStore.SITES
                val apps = UserListStore.APPS
                val id = captured as String
                result.getOrThrow()
                val activity = receiver as SplitListActivity
                // appMode selects the app list, otherwise sites are used. A null result means no
                // entry had the id and nothing was saved.
                if (activity.appMode) {
                    val app = (apps.load(activity) as Iterable<*>)
                        .firstOrNull { (it as UserApp).id == id } as UserApp?
                    if (app == null) return null
                    // The filter drops every entry with the id, duplicates included, while the
                    // restore action keeps only the first match. Its numeric argument is 2 for
                    // apps and 3 for sites.
                    val remaining = (apps.load(activity) as Iterable<*>)
                        .filter { (it as UserApp).id != id }
                    apps.save(activity, remaining)
                    return RestoreAction(activity, 2, app)
                }
                val site = (sites.load(activity) as Iterable<*>)
                    .firstOrNull { (it as UserSite).id == id } as UserSite?
                if (site == null) return null
                val remaining = (sites.load(activity) as Iterable<*>)
                    .filter { (it as UserSite).id != id }
                sites.save(activity, remaining)
                RestoreAction(activity, 3, site)
            }
            9 -> {
                result.getOrThrow()
                val activity = captured as SplitListActivity
                if (activity.appMode) {
                    // runCatching discards sync failures, so syncJob is cleared whether or not the
                    // sync succeeded.
                    runCatching { ServerRepository.syncApps(activity.applicationContext) }
                } else {
                    runCatching { ServerRepository.syncSites(activity.applicationContext) }
                }
                SplitListActivity.syncJob = null
                Unit
            }
            10 -> {
                result.getOrThrow()
                val apps = UserListStore.APPS
                val activity = receiver as SplitListActivity
                // Each added app gets a fresh random UUID as its id.
                val id = UUID.randomUUID().toString()
                val installed = captured as InstalledApp
                apps.add(activity, UserApp(id, installed.label, installed.packageName))
                Unit
            }
            11 -> {
                result.getOrThrow()
                val context: Context = captured as SplitTunnelActivity
                // The Result from runCatching is the block's value, so a load failure is returned
                // rather than thrown.
                runCatching { ServerRepository.loadSplitSettings(context.applicationContext) }
            }
            12 -> {
                result.getOrThrow()
                val fragment = receiver as AppListDialogFragment
                // Clearing before addAll replaces the list's whole content, and updateAppList is
                // then called.
                fragment.appList.clear()
                fragment.appList.addAll(captured as List<Nothing>)
                fragment.updateAppList()
                Unit
            }
            else -> {
                result.getOrThrow()
                val current = receiver
                val expected = captured
                // True only when both are the same reference and captured is neither z0.b_2 nor
                // z0.f_2. Equal but distinct objects give false.
                expected !is z0.b_2 && expected !is z0.f_2 && current === expected
            }
        }
    }
}
