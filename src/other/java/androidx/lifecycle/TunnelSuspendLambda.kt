/*
 * Runs one of several coroutine bodies, chosen by kind, so that a single suspend function object
 * can be passed to withContext, launch or async for a tunnel, lifecycle or UI task. Each branch
 * casts the untyped p0, p1 and p2 to the types it expects, so every caller must put matching
 * arguments in matching positions or a ClassCastException is raised when the body runs. Branches
 * move config loading, app listing and per-tunnel actions onto Dispatchers.IO through withContext
 * or async, then update tunnels, bindings and dialogs after returning. Some branches log, toast,
 * set a field error or hand the throwable to a fragment callback instead of rethrowing.
 */
package androidx.lifecycle

import android.content.ContentResolver
import android.net.Uri
import android.net.VpnService
import android.util.Log
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.rednomadvpn.client.R
import backends.TunnelState
import backends.VpnBackend
import callbacks.VpnPermissionCallback
import com.google.android.material.textfield.TextInputEditText
import configmodel.TunnelConfig
import configstore.FileConfigStore
import app.core.ErrorMessages
import helpers.ScopeUtils
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.activity.SplitListActivity
import org.amnezia.awg.activity.TvMainActivity
import org.amnezia.awg.databinding.ConfigNamingDialogFragmentBinding
import org.amnezia.awg.databinding.TunnelDetailFragmentBinding
import org.amnezia.awg.databinding.TvTunnelListItemBinding
import org.amnezia.awg.fragment.BaseFragment
import org.amnezia.awg.fragment.ConfigNamingDialogFragment
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.amnezia.awg.model.TunnelManager
import splitapps.AppItem
import splitapps.AppPickAdapter
import splitapps.AppPickClickListener
import splitapps.AppPickDismissListener
import splitapps.AppSearchWatcher
import splitapps.SplitAppsLambda
import tunnelmodel.ConfigLoadLambda
import tunnelmodel.ManagerTaskLambda
import app.tunnel.ui.ObservableTunnel
import tunnelmodel.RunningTunnelsLambda
import tunnelmodel.TunnelActionLambda
import tunnelmodel.TunnelDeleteLambda
import tunnelmodel.TunnelNamesLambda

/**
 * Coroutine bodies for tunnel, lifecycle and UI tasks; [kind] selects which one runs.
 */
class TunnelSuspendLambda(
    private val p0: Any?,
    private val p1: Any?,
    private val p2: Any?,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * Sets p0 and p1 to null, so it suits kinds that read only p2, such as 2 and 7.
     */
    constructor(p2: Any?, kind: Int) : this(null, null, p2, kind)

    /**
     * Sets p0 to null, so it suits kinds that read only p1 and p2, such as 0, 1, 3, 11 and 12.
     */
    constructor(p1: Any?, p2: Any?, kind: Int) : this(null, p1, p2, kind)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                val lifecycle = p1 as Lifecycle
                val block = p2 as suspend CoroutineScope.() -> Unit
                // Passes the caller's scope and the block to LifecycleRepeatBlock on the main
                // dispatcher. The immediate variant skips a redispatch when the caller is already
                // on the main thread, and withContext suspends until that body finishes.
                withContext(Dispatchers.Main.immediate, LifecycleRepeatBlock(lifecycle, scope, block))
                return Unit
            }
            1 -> {
                val tunnel = p1 as ObservableTunnel
                val manager = p2 as TunnelManager
                // Only the load runs on Dispatchers.IO. The assignment and notification below run
                // after withContext returns, back on the caller's dispatcher.
                val config = withContext(Dispatchers.IO, ConfigLoadLambda(manager, tunnel, 1)) as TunnelConfig?
                tunnel.config = config
                // Data-binding field id
                tunnel.notifyPropertyChanged(6)
                // A null config is still stored and notified before this throws a
                // NullPointerException, so the tunnel is left holding null while the caller sees
                // the failure.
                return config!!
            }
            2 -> {
                val manager = p2 as TunnelManager
                try {
                    // Both lookups finish before any tunnel is inserted. For example, names {a, b}
                    // with running {b} insert a as DOWN and b as UP.
                    val names = withContext(Dispatchers.IO, TunnelNamesLambda(manager, 0)) as Iterable<String>
                    val running = withContext(Dispatchers.IO, RunningTunnelsLambda(2, 0)) as Collection<*>
                    for (name in names) {
                        val state = if (running.contains(name)) TunnelState.UP else TunnelState.DOWN
                        manager.tunnelList.insert(ObservableTunnel(manager, name, null, state))
                    }
                    // These two tasks start only after every name was inserted. Both are launched
                    // in the scope returned for the manager, not in this coroutine's scope.
                    ScopeUtils.scopeOf(manager).launch(block = ManagerTaskLambda(manager, 0))
                    ScopeUtils.scopeOf(manager).launch(block = ManagerTaskLambda(manager, 2))
                } catch (e: Throwable) {
                    // A failure partway through the loop keeps the tunnels already inserted and
                    // skips both launches.
                    Log.e("AmneziaWG/TunnelManager", Log.getStackTraceString(e))
                }
                return Unit
            }
            3 -> {
                val manager = p1 as TunnelManager
                return try {
                    val names = p2 as Set<*>
                    // Only tunnels whose name is in p2 are acted on, and names with no matching
                    // tunnel are ignored. Each async gets a fresh SupervisorJob as its parent, so
                    // a failed action does not cancel scope's job. awaitAll still throws the first
                    // failure, which the catch logs, and the value returned is then the catch
                    // block's value.
                    manager.tunnelList.filter { names.contains(it.name) }.map { tunnel ->
                        scope.async(Dispatchers.IO + SupervisorJob(), block = TunnelActionLambda(manager, tunnel, 3))
                    }.awaitAll()
                } catch (e: Throwable) {
                    Log.e("AmneziaWG/TunnelManager", Log.getStackTraceString(e))
                }
            }
            4 -> {
                val tunnel = p0 as ObservableTunnel
                val config = p1 as TunnelConfig
                val manager = p2 as TunnelManager
                // The backend receives the tunnel's current state and the new config before
                // anything is written, so if setState throws, the file is left unchanged.
                Application.getBackend().setState(tunnel.state, tunnel, config)
                val store = manager.configStore as FileConfigStore
                val name = tunnel.name
                Log.d("AmneziaWG/FileConfigStore", "Saving configuration for tunnel $name")
                val file = store.fileFor(name)
                // Only an existing file is overwritten. Saving a tunnel whose file is missing
                // throws instead of creating the file.
                if (!file.isFile) {
                    throw FileNotFoundException(store.context.getString(R.string.config_not_found_error, file.name))
                }
                // Opening with append set to false truncates the file, so afterwards it holds
                // exactly the toAwgQuickString text encoded as UTF-8.
                FileOutputStream(file, false).use { stream ->
                    stream.write(config.toAwgQuickString().toByteArray(StandardCharsets.UTF_8))
                }
                return config
            }
            5 -> {
                // The name is read from the ref's element when this body runs, so it reflects any
                // value stored there after construction.
                val nameRef = p0 as Ref.ObjectRef<*>
                val contentResolver = p1 as ContentResolver
                val uri = p2 as Uri
                val manager = Application.getTunnelManager()
                val name = nameRef.element as String
                // openInputStream may return null, and the !! turns that case into a
                // NullPointerException before parsing starts.
                val stream = contentResolver.openInputStream(uri)!!
                return manager.create(name, TunnelConfig.parse(stream))
            }
            6 -> {
                val app = p0 as Application
                val tunnel = p1 as ObservableTunnel
                val config = p2 as TunnelConfig
                return app.tunnelManager.setTunnelConfig(tunnel, config)
            }
            7 -> {
                val activity = p2 as SplitListActivity
                // The app list loads on IO first. If the activity is finishing or destroyed by
                // then, no dialog is built, because showing one on such an activity can fail.
                val apps = withContext(Dispatchers.IO, SplitAppsLambda(activity, 3)) as List<AppItem>
                if (activity.isFinishing || activity.isDestroyed) {
                    return Unit
                }
                // The selection and exclusions are turned into sets for the contains checks.
                // Packages in the excluded set never reach the picker.
                val selection = (withContext(Dispatchers.IO, SplitAppsLambda(activity, 5)) as Iterable<*>).toSet()
                val excluded = (withContext(Dispatchers.IO, SplitAppsLambda(activity, 4)) as Iterable<*>).toSet()
                val available = apps.filter { !excluded.contains(it.packageName) }
                // If the exclusions remove every app, a short toast is shown and no dialog is
                // created.
                if (available.isEmpty()) {
                    Toast.makeText(activity, R.string.app_pick_empty, Toast.LENGTH_SHORT).show()
                } else {
                    val view = activity.layoutInflater.inflate(R.layout.dialog_pick_app, null)
                    val search: TextView = view.findViewById<TextInputEditText>(R.id.app_search)
                    val appList = view.findViewById<ListView>(R.id.app_list)
                    appList.emptyView = view.findViewById<TextView>(R.id.app_list_empty)
                    // items is a separate list shared by the adapter, the click listener and the
                    // search watcher. available is passed to the watcher unchanged next to it.
                    val items = ArrayList(available)
                    val adapter = AppPickAdapter(activity, items)
                    appList.adapter = adapter
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.app_pick_title)
                        .setView(view)
                        .setNegativeButton(R.string.split_cancel, null)
                        .create()
                    // picked is shared between the click listener and the dismiss listener, so
                    // whatever a click stores in it is visible when the dialog is dismissed.
                    val picked = Ref.ObjectRef<Any?>()
                    appList.onItemClickListener = AppPickClickListener(items, selection, activity, picked, dialog)
                    search.addTextChangedListener(AppSearchWatcher(items, available, 0, adapter))
                    dialog.setOnDismissListener(AppPickDismissListener(picked, activity))
                    dialog.show()
                }
                return Unit
            }
            8 -> {
                val main = p0 as TvMainActivity
                val tunnel = p1 as ObservableTunnel
                val isDeleting = main.isDeleting
                // While isDeleting is set, a tap deletes this tunnel and returns without
                // requesting VPN permission or starting the tunnel action.
                if (isDeleting.get()) {
                    try {
                        val manager = tunnel.manager
                        withContext(Dispatchers.Main.immediate, TunnelDeleteLambda(tunnel, manager))
                        val tunnels = main.binding.tunnels
                        // Delete mode turns off once the list is null or empty, so it does not
                        // stay on with nothing left to pick.
                        if (tunnels == null || tunnels.isEmpty()) {
                            isDeleting.set(false)
                        }
                    } catch (e: Throwable) {
                        // The error is shown as a long toast and logged. isDeleting stays set.
                        val message = main.getString(R.string.config_delete_error, ErrorMessages.get(e))
                        Toast.makeText(main, message, Toast.LENGTH_LONG).show()
                        Log.e("AmneziaWG/TvMainActivity", message, e)
                    }
                    return Unit
                }
                val backend = Application.getBackend()
                if (backend is VpnBackend) {
                    // VpnService.prepare returns null once VPN consent is granted. Otherwise the
                    // tunnel is stored in pendingTunnel before the consent request is launched,
                    // and no action runs now.
                    val intent = VpnService.prepare((p2 as TvTunnelListItemBinding).root.context)
                    if (intent != null) {
                        main.pendingTunnel = tunnel
                        main.vpnPermissionLauncher.launch(intent)
                        return Unit
                    }
                }
                // Reached when the backend is not a VpnBackend or consent is already granted. The
                // action then runs in the activity's lifecycleScope.
                main.lifecycleScope.launch(block = TunnelActionLambda(tunnel, main, 18))
                return Unit
            }
            9 -> {
                val onFinished = p0 as VpnPermissionCallback
                val fragment = p1 as BaseFragment
                val backend = Application.getBackend()
                // onFinished gets true when consent is not needed or already granted, and false
                // when the fragment is detached or prepare throws. Otherwise it is only stored in
                // pendingVpnCallback while the request is launched.
                if (backend !is VpnBackend) {
                    onFinished.invoke(true)
                } else if (!fragment.isAdded) {
                    onFinished.invoke(false)
                } else {
                    val intent = try {
                        VpnService.prepare(p2 as FragmentActivity)
                    } catch (throwable: Throwable) {
                        Log.e("AmneziaWG/BaseFragment", "VpnService.prepare failed", throwable)
                        onFinished.invoke(false)
                        return Unit
                    }
                    if (intent == null) {
                        onFinished.invoke(true)
                    } else {
                        fragment.pendingVpnCallback = onFinished
                        fragment.vpnPermissionLauncher.launch(intent)
                    }
                }
                return Unit
            }
            10 -> {
                val dialog = p1 as ConfigNamingDialogFragment
                val binding = p2 as ConfigNamingDialogFragmentBinding
                try {
                    val manager = Application.getTunnelManager()
                    val name = p0 as String
                    // The dialog is dismissed only after create succeeds. Any throwable becomes
                    // the name field's error message, and the dialog stays open.
                    manager.create(name, dialog.config)
                    dialog.dismiss()
                } catch (e: Throwable) {
                    binding.tunnelNameTextLayout.error = e.message
                }
                return Unit
            }
            11 -> {
                val binding = p1 as TunnelDetailFragmentBinding
                try {
                    val tunnel = p2 as ObservableTunnel
                    // A failed load sets binding.config to null instead of leaving an earlier
                    // value bound.
                    binding.config = tunnel.loadConfig()
                } catch (e: Throwable) {
                    binding.config = null
                }
                return Unit
            }
            12 -> {
                val fragment = p1 as TunnelEditorFragment
                val config = p2 as TunnelConfig
                val tunnel = fragment.tunnel
                // There are three paths. No tunnel means create, a binding name different from the
                // tunnel's means rename, and otherwise the config is saved. Each path reports the
                // result or the throwable through the matching fragment callback.
                if (tunnel == null) {
                    Log.d("AmneziaWG/TunnelEditorFragment", "Attempting to create new tunnel " + fragment.binding!!.name)
                    val manager = Application.getTunnelManager()
                    try {
                        // A null binding name throws inside the try, so it reaches onTunnelCreated
                        // as an error rather than escaping.
                        val name = fragment.binding!!.name!!
                        fragment.onTunnelCreated(manager.create(name, config), null)
                    } catch (e: Throwable) {
                        fragment.onTunnelCreated(null, e)
                    }
                } else if (tunnel.name != fragment.binding!!.name) {
                    Log.d("AmneziaWG/TunnelEditorFragment", "Attempting to rename tunnel to " + fragment.binding!!.name)
                    try {
                        val renamed = fragment.tunnel!!
                        val name = fragment.binding!!.name!!
                        // This path only renames. config is not saved here and is just handed to
                        // onTunnelRenamed along with any error.
                        withContext(Dispatchers.Main.immediate, TunnelActionLambda(name, renamed, 1))
                        fragment.onTunnelRenamed(fragment.tunnel!!, config, null)
                    } catch (e: Throwable) {
                        fragment.onTunnelRenamed(fragment.tunnel!!, config, e)
                    }
                } else {
                    Log.d("AmneziaWG/TunnelEditorFragment", "Attempting to save config of " + fragment.tunnel!!.name)
                    try {
                        withContext(Dispatchers.Main.immediate, TunnelActionLambda(fragment.tunnel!!, config, 0))
                        fragment.onConfigSaved(fragment.tunnel!!, null)
                    } catch (e: Throwable) {
                        fragment.onConfigSaved(fragment.tunnel!!, e)
                    }
                }
                return Unit
            }
            else -> {
                // Any kind not listed above lands here. A null p0 creates a new tunnel named p1
                // from the config, while an existing tunnel gets its config replaced and is itself
                // returned.
                val tunnel = p0 as ObservableTunnel?
                val config = p2 as TunnelConfig
                if (tunnel == null) {
                    val manager = Application.getTunnelManager()
                    val name = p1 as String
                    return manager.create(name, config)
                }
                Application.getTunnelManager().setTunnelConfig(tunnel, config)
                return tunnel
            }
        }
    }
}
