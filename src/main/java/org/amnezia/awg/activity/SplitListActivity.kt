/*
 * Shows one of the user's two split lists in a RecyclerView, with adding, editing, swipe-to-delete
 * and a picker for installed apps. Saving a site or adding an app writes the store off the main
 * thread. markChanged then reapplies the lists to the split settings, and refreshList reloads
 * every row from the store and redraws. Rows are rebuilt as a whole from the store, never patched
 * one by one. Helper classes built here, such as SplitSwipeCallback, SiteDialogShowListener and
 * SplitListDismissListener, are handed this activity.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.graphics.Paint
import android.widget.ListView
import androidx.recyclerview.widget.ItemTouchHelper
import app.server.ServerRepository
import app.server.UserApp
import app.ui.AppListItemClickListener
import app.ui.InstalledApp
import app.ui.SplitAppAdapter
import app.ui.SplitListDismissListener
import app.ui.SplitSwipeCallback
import java.util.UUID
import kotlin.jvm.internal.Ref
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rednomadvpn.client.R
import app.server.ErrorResult
import app.server.OkResult
import app.server.SplitListLoader
import app.server.UserListStore
import app.server.UserSite
import app.tunnel.parseSplitEntry
import app.ui.SiteDialogShowListener
import app.ui.AppRow
import app.ui.SearchTextWatcher
import app.ui.SplitViewHolder
import app.ui.addSite
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import ui.applyHomeBackHaptic

/**
 * The user's own split-tunnel list: kind "sites" (sites, addresses and ranges) or "apps" (excluded
 * apps), from the intent extra "kind". Entries are kept in [UserListStore].
 */
class SplitListActivity : LocalizedActivity() {
    /** True for the apps list, false for the sites list. */
    var appsMode = false

    /** The icon of an app that has none of its own. */
    @JvmField
    val defaultIcon: Lazy<Drawable> = lazy {
        // Falls back to a transparent drawable, so an app row always has an icon to set. The
        // drawable is lazy, so it is fetched only when first needed.
        ContextCompat.getDrawable(this, R.drawable.ic_app_placeholder) ?: ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * The adapter and refreshList share this list. Only refreshList replaces its contents, and it
     * does so on the main thread.
     */
    val rows = mutableListOf<AppRow>()
    var adapter: RecyclerView.Adapter<SplitViewHolder>? = null
    /**
     * Set in onCreate before refreshList first runs, because refreshList reads it.
     */
    lateinit var empty: TextView
    lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_split_list)
        // Any kind other than "apps", including no extra at all, shows the sites list.
        appsMode = intent.getStringExtra("kind") == "apps"
        findViewById<MaterialToolbar>(R.id.split_list_toolbar).apply {
            setTitle(if (appsMode) R.string.split_apps else R.string.split_sites)
            applyHomeBackHaptic { finish() }
        }
        empty = findViewById(R.id.split_empty)
        empty.setText(if (appsMode) R.string.split_apps_empty else R.string.split_sites_empty)
        list = findViewById(R.id.split_list)
        list.layoutManager = LinearLayoutManager(this)
        adapter = RowAdapter().also { list.adapter = it }
        findViewById<View>(R.id.split_add).setOnClickListener { if (appsMode) pickApp() else editSite(null) }
        // Swipe sizes are given in dp and turned into pixels by density. For example, 16 dp at
        // density 2.0 is 32 px.
        val density = resources.displayMetrics.density
        ItemTouchHelper(
            SplitSwipeCallback(
                this, Paint().apply { color = 0xFFD32F2F.toInt() }, (16 * density).toInt(), (24 * density).toInt(),
                ContextCompat.getDrawable(this, android.R.drawable.ic_menu_delete),
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 14 * density },
                getString(R.string.split_delete), (8 * density).toInt(),
            )
        ).attachToRecyclerView(list)
        refreshList()
    }

    /** Reloads the rows from the store. */
    fun refreshList() {
        lifecycleScope.launch {
            // The store is read on the IO dispatcher. The rows are cleared and refilled back on
            // the main thread with no suspension in between, so the adapter never sees a
            // half-filled list.
            val loaded = withContext(Dispatchers.IO) { loadEntries(this@SplitListActivity, if (appsMode) "apps" else "sites") }
            rows.clear()
            rows.addAll(loaded)
            adapter?.notifyDataSetChanged()
            empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /** The add (site null) or edit dialog, with the live preview; saving goes through [saveSite]. */
    fun editSite(site: UserSite?) {
        val view = layoutInflater.inflate(R.layout.dialog_add_site, null)
        val layout = view.findViewById<TextInputLayout>(R.id.split_site_layout)
        val input = view.findViewById<TextInputEditText>(R.id.split_site_input)
        input.addTextChangedListener(SearchTextWatcher(view.findViewById<TextView>(R.id.split_site_preview), layout, 1, this))
        site?.let { input.setText(it.label) }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(if (site == null) R.string.split_add_site else R.string.split_edit_site)
            .setView(view)
            .setPositiveButton(R.string.split_save, null)
            .setNegativeButton(R.string.split_cancel, null)
            .create()
        // A new site gets an empty id, which is passed on to the show listener; an edited site
        // keeps its own id.
        dialog.setOnShowListener(SiteDialogShowListener(input, layout, dialog, site?.id ?: "", this, site))
        dialog.show()
    }

    /**
     * Parses [input] off the main thread, then saves it as the entry [id] (replacing [site] when
     * editing); a parse or save error is shown on [layout] and keeps the dialog open.
     */
    fun saveSite(dialog: AlertDialog, layout: TextInputLayout, input: String, id: String, site: UserSite?) {
        lifecycleScope.launch {
            val parsed = withContext(Dispatchers.IO) { parseSplitEntry(input) }
            // The parse may finish after the user closed the dialog or left the screen. In that
            // case the result is dropped instead of touching views that are gone.
            if (isFinishing || isDestroyed || !dialog.isShowing) return@launch
            // The save button is enabled again before the result is shown, for errors and success
            // alike.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            // Parser messages are matched to strings by their exact text. Any other message shows
            // the generic unrecognised text.
            when (parsed) {
                is ErrorResult -> layout.error = getString(
                    when (parsed.message) {
                        "no addresses" -> R.string.split_err_no_address
                        "prefix length out of range" -> R.string.split_err_prefix_range
                        "empty" -> R.string.split_err_empty
                        "bad address" -> R.string.split_err_bad_ip
                        "bad prefix length" -> R.string.split_err_bad_prefix
                        else -> R.string.split_err_unrecognised
                    }
                )
                is OkResult -> {
                    // addSite returns an error text, which is empty on success. A non-empty text
                    // is shown on the field as it is.
                    val error = withContext(Dispatchers.IO) { addSite(this@SplitListActivity, parsed, id, site) }
                    if (error.isNotEmpty()) {
                        layout.error = error
                    } else {
                        onSiteSaved(this@SplitListActivity)
                        // The dialog may have closed during the save, so it is dismissed only when
                        // it is still showing.
                        if (dialog.isShowing) dialog.dismiss()
                        refreshList()
                    }
                }
            }
        }
    }

    /**
     * The installed-app picker with search: apps already in the user's list are left out; a pick of
     * one the server's list already excludes is refused; a pick is added when the dialog closes.
     */
    fun pickApp() {
        lifecycleScope.launch {
            // Three lookups run one after another on IO: the installed apps, the server's cached
            // exclusions and the user's own package names.
            val installed = withContext(Dispatchers.IO) { loadInstalledApps(this@SplitListActivity) }
            val served = withContext(Dispatchers.IO) { ServerRepository.readCachedExcludedApps(this@SplitListActivity).toSet() }
            val excluded = withContext(Dispatchers.IO) { UserListStore.appsStore.loadPackageNames(this@SplitListActivity).toSet() }
            if (isFinishing || isDestroyed) return@launch
            // Only apps already in the user's list are dropped here. Apps the server excludes stay
            // listed, and served is handed to the click listener.
            val available = installed.filter { it.packageName !in excluded }
            if (available.isEmpty()) {
                Toast.makeText(this@SplitListActivity, R.string.app_pick_empty, Toast.LENGTH_SHORT).show()
                return@launch
            }
            val view = layoutInflater.inflate(R.layout.dialog_pick_app, null)
            // The adapter, the click listener and the search watcher all share items. The watcher
            // also gets a separate full copy of available.
            val items = ArrayList(available)
            val adapter = SplitAppAdapter(this@SplitListActivity, items)
            // Holds the pick between the click listener and the dismiss listener, as one mutable
            // slot both of them receive.
            val selection = Ref.ObjectRef<Any?>()
            val dialog = MaterialAlertDialogBuilder(this@SplitListActivity)
                .setTitle(R.string.app_pick_title)
                .setView(view)
                .setNegativeButton(R.string.split_cancel, null)
                .create()
            view.findViewById<ListView>(R.id.app_list).apply {
                this.adapter = adapter
                emptyView = view.findViewById(R.id.app_list_empty)
                onItemClickListener = AppListItemClickListener(items, served, this@SplitListActivity, selection, dialog)
            }
            view.findViewById<TextInputEditText>(R.id.app_search)
                .addTextChangedListener(SearchTextWatcher(items, ArrayList(available), 0, adapter))
            // Whatever a pick leads to happens when the dialog is dismissed, by any means, through
            // the shared selection.
            dialog.setOnDismissListener(SplitListDismissListener(selection, this@SplitListActivity))
            dialog.show()
        }
    }

    /** Adds the picked app to the user's excluded apps. */
    suspend fun addPickedApp(installed: InstalledApp) {
        withContext(Dispatchers.IO) {
            // Each pick gets a fresh random id, so the entry's id is not tied to its package name.
            UserListStore.appsStore.upsertApp(this@SplitListActivity, UserApp(UUID.randomUUID().toString(), installed.packageName, installed.label))
        }
        // markChanged launches its own coroutine, so refreshList runs without waiting for the
        // lists to be applied.
        markChanged(this)
        refreshList()
    }

    private inner class RowAdapter : RecyclerView.Adapter<SplitViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SplitViewHolder(layoutInflater.inflate(R.layout.split_list_item, parent, false))

        override fun onBindViewHolder(holder: SplitViewHolder, position: Int) {
            val row = rows[position]
            holder.title.text = row.title
            holder.subtitle.text = row.subtitle
            holder.subtitle.visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE
            // One adapter serves both kinds: the icon shows only for apps, and the more marker
            // shows only for sites.
            holder.icon.visibility = if (appsMode) View.VISIBLE else View.GONE
            holder.icon.setImageDrawable(row.icon ?: defaultIcon.value)
            holder.more.visibility = if (appsMode) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener {
                // App rows do nothing on tap. A site row loads its entry from the store by id and
                // opens the edit dialog, or does nothing if the entry is gone.
                if (appsMode) return@setOnClickListener
                UserListStore.sitesStore.load(this@SplitListActivity).firstOrNull { it.id == row.localId }?.let(::editSite)
            }
        }
    }

    companion object {
        /** The rows of the user's list of kind "apps" or "sites". */
        @JvmStatic
        fun loadEntries(activity: SplitListActivity, kind: String): List<AppRow> =
            if (kind == "apps") {
                // A failed icon lookup, for example for an uninstalled package, gives null, and
                // the adapter then uses the default icon.
                UserListStore.appsStore.load(activity).map { app ->
                    val icon = runCatching { activity.packageManager.getApplicationIcon(app.pkg) }.getOrNull()
                    AppRow(app.label, app.pkg, icon, app.id)
                }
            } else {
                UserListStore.sitesStore.load(activity).map { site ->
                    // A single-host prefix is shown as the bare address.
                    val shown = site.prefixes.map { it.removeSuffix("/32").removeSuffix("/128") }
                    AppRow(site.label, site.note.ifEmpty { shown.joinToString(", ") }, null, site.id)
                }
            }

        /** The launchable apps but this one, by label. */
        @JvmStatic
        fun loadInstalledApps(activity: SplitListActivity): List<InstalledApp> {
            val pm = activity.packageManager
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // An app with several launcher activities gives one entry. Sorting uses the lowercased
            // label, so letter case does not split the order.
            return pm.queryIntentActivities(launcher, 0).map { it.activityInfo.applicationInfo }
                .distinctBy { it.packageName }
                .filter { it.packageName != activity.packageName }
                .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString(), runCatching { pm.getApplicationIcon(it) }.getOrNull()) }
                .sortedBy { it.label.lowercase() }
        }

        /**
         * Deletes the entry [id] from the current list; gives what puts it back where it was, or
         * null when there is no such entry.
         */
        @JvmStatic
        fun deleteEntry(activity: SplitListActivity, id: String): (() -> Unit)? =
            if (activity.appsMode) deleteFrom(activity, UserListStore.appsStore, id) { it.id }
            else deleteFrom(activity, UserListStore.sitesStore, id) { it.id }

        /**
         * Works on a copy of the loaded list. The returned undo reinserts the entry at its old
         * index, capped at the current size. For example, if B is deleted from A, B, C at index 1
         * and C is deleted later, undo adds B at index 1 of [A], which is the end.
         */
        private fun <T> deleteFrom(activity: SplitListActivity, store: UserListStore<T>, id: String, idOf: (T) -> String): (() -> Unit)? {
            val entries = ArrayList(store.load(activity))
            val index = entries.indexOfFirst { idOf(it) == id }
            // An unknown id changes nothing and returns null, so there is nothing to undo.
            if (index < 0) return null
            val entry = entries.removeAt(index)
            store.save(activity, entries)
            return {
                val now = ArrayList(store.load(activity))
                now.add(minOf(index, now.size), entry)
                store.save(activity, now)
            }
        }

        /** The user's lists changed: apply them (and the server's) to the split settings now. */
        @JvmStatic
        fun markChanged(activity: SplitListActivity) {
            val application = activity.application as Application
            activity.lifecycleScope.launch {
                // Any failure while applying is caught, and a toast is shown only if the screen is
                // still alive.
                runCatching { SplitListLoader.apply(application) }.onFailure {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, R.string.split_apply_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        /**
         * Saving a site needs only the same reapply as any other change.
         */
        @JvmStatic
        fun onSiteSaved(activity: SplitListActivity) = markChanged(activity)
    }
}
