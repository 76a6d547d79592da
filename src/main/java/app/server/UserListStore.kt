/*
 * Keeps one JSON array file per store in filesDir, with the kind given at construction choosing
 * the file name, the parser and the fields written. load reads and parses the whole file into
 * entries, and save serialises a whole list and replaces the file. The upsert methods and the two
 * flat loaders build on load, so each change is a full read, edit and rewrite. load and save each
 * lock on the store instance, but an upsert takes that lock separately for its load and its save.
 */
package app.server

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Persists the user's own split-tunnel lists as JSON in app-internal storage:
 * sites (user-sites.json) and apps (user-apps.json).
 */
class UserListStore<T>(val kind: Int) {

    /**
     * Any kind other than KIND_SITES maps to the apps file, so a kind of 5 would also read
     * user-apps.json.
     */
    private val fileName: String
        get() = if (kind == KIND_SITES) "user-sites.json" else "user-apps.json"

    fun load(context: Context): List<T> {
        synchronized(this) {
            val file = File(context.filesDir, fileName)
            if (!file.exists()) return emptyList()
            // Any failure while reading or parsing, such as text that is not a JSON array, falls
            // through to getOrElse and yields an empty list instead of throwing.
            return runCatching {
                val array = JSONArray(file.readText())
                (0 until array.length()).mapNotNull { index ->
                    val obj = array.optJSONObject(index) ?: return@mapNotNull null
                    @Suppress("UNCHECKED_CAST")
                    (if (kind == KIND_SITES) parseSite(obj) else parseApp(obj)) as T?
                }
            }.getOrElse { error ->
                if (kind == KIND_SITES) {
                    Log.w(SITES_TAG, "user site list unreadable; treating as empty", error)
                } else {
                    Log.w(APPS_TAG, "user app list unreadable; treating as empty", error)
                }
                emptyList()
            }
        }
    }

    // Entries without an id, a label or at least one non-blank prefix are skipped.
    private fun parseSite(obj: JSONObject): UserSite? {
        val id = obj.optString("id")
        val label = obj.optString("label")
        // A missing or non-array prefixes field counts as no prefixes, which makes the entry
        // invalid below.
        val prefixArray = obj.optJSONArray("prefixes") ?: JSONArray()
        val prefixes = (0 until prefixArray.length())
            .map { prefixArray.optString(it) }
            .filter { !it.isBlank() }
        if (id.isBlank() || label.isBlank() || prefixes.isEmpty()) return null
        return UserSite(id, label, obj.optString("note"), prefixes)
    }

    // Entries without an id or a package are skipped; the label falls back to the package.
    private fun parseApp(obj: JSONObject): UserApp? {
        val id = obj.optString("id")
        val pkg = obj.optString("pkg")
        if (id.isBlank() || pkg.isBlank()) return null
        return UserApp(id, pkg, obj.optString("label", pkg))
    }

    /** Packages for the exclude set. */
    @Suppress("UNCHECKED_CAST")
    fun loadPackageNames(context: Context): ArrayList<String> =
        ArrayList(load(context).map { (it as UserApp).pkg })

    /** Flat prefix list of all user sites. */
    @Suppress("UNCHECKED_CAST")
    fun loadPrefixes(context: Context): ArrayList<String> =
        ArrayList(load(context).flatMap { (it as UserSite).prefixes })

    fun save(context: Context, list: ArrayList<T>) {
        synchronized(this) {
            val array = JSONArray()
            for (item in list) {
                val obj = JSONObject()
                if (kind == KIND_SITES) {
                    val site = item as UserSite
                    obj.put("id", site.id)
                    obj.put("label", site.label)
                    obj.put("prefixes", JSONArray(site.prefixes))
                    obj.put("note", site.note)
                } else {
                    val app = item as UserApp
                    obj.put("id", app.id)
                    obj.put("pkg", app.pkg)
                    obj.put("label", app.label)
                }
                array.put(obj)
            }
            // Write to a temp file first and rename; fall back to a direct write if the rename fails.
            val target = File(context.filesDir, fileName)
            // The temp file sits next to the target in filesDir, so the rename stays within one
            // directory.
            val temp = File(context.filesDir, "$fileName.tmp")
            temp.writeText(array.toString())
            if (!temp.renameTo(target)) {
                target.writeText(array.toString())
                temp.delete()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun upsertSite(context: Context, site: UserSite) {
        // Entries match by id only: an existing id is replaced in place and keeps its position,
        // while a new id is appended at the end.
        val sites = ArrayList(load(context))
        val existing = sites.indexOfFirst { (it as UserSite).id == site.id }
        if (existing >= 0) sites[existing] = site as T else sites.add(site as T)
        save(context, sites)
    }

    @Suppress("UNCHECKED_CAST")
    fun upsertApp(context: Context, app: UserApp) {
        val apps = ArrayList(load(context))
        // Same id-based replace-or-append as upsertSite, applied to app entries.
        val existing = apps.indexOfFirst { (it as UserApp).id == app.id }
        if (existing >= 0) apps[existing] = app as T else apps.add(app as T)
        save(context, apps)
    }

    companion object {
        const val KIND_SITES = 0
        const val KIND_APPS = 1

        private const val SITES_TAG = "AmneziaWG/SplitStore"
        private const val APPS_TAG = "AmneziaWG/UserAppStore"

        /**
         * Shared instances read by SplitTunnelRefresh; each one's lock orders the load and save
         * calls on its own file.
         */
        val sitesStore = UserListStore<UserSite>(KIND_SITES)
        val appsStore = UserListStore<UserApp>(KIND_APPS)
    }
}
