/*
 * Supports the in-app update flow: it checks and requests the install-unknown-apps permission,
 * hands a downloaded APK to the system installer through a FileProvider URI, hashes files with
 * SHA-256 and prunes the updates directory. Update state lives in one JSON file in filesDir.
 * savePendingUpdate and clearPendingUpdate each read the whole object, change only the "pending"
 * key and write it all back. A failed read gives an empty object, and a failed write is dropped
 * silently. It also merges color-mode bits between Configuration objects and caches the
 * instant-app check under the object's monitor.
 */
package app.service

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import app.compat.ColorModeHelper
import app.update.UpdateInfo
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

object UpdateUtils {

    /**
     * The application context that instantAppCache belongs to. isInstantApp compares it by
     * identity.
     */
    var instantAppContext: Context? = null
    /**
     * A null value means no result is cached, so the next isInstantApp call recomputes.
     */
    var instantAppCache: Boolean? = null

	/**
	 * Below API 26 there is no per-app install permission to query, so the answer is always true.
	 */
	fun canInstallUnknownApps(context: Context): Boolean =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.packageManager.canRequestPackageInstalls() else true

	/** Drops the tracked pending-install entry. */
	fun clearPendingUpdate(context: Context) {
		val o = readUpdateState(context)
		o.remove("pending")
		writeUpdateState(context, o)
	}

	/**
	 * The wide-gamut bits (0x3) and the HDR bits (0xc) are compared separately. When a group
	 * differs, the new bits are ORed into out, so bits already set stay set: out 0x1 with new
	 * wide-gamut bits 0x2 gives 0x3.
	 */
	fun mergeColorMode(oldConfig: Configuration, newConfig: Configuration, out: Configuration) {
		// Only the old and new configs are compared, and bits in out are never cleared. If the new
		// group value is 0, ORing it adds nothing, even though the group changed.
		val wideGamut = ColorModeHelper.getColorMode(oldConfig) and Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_MASK
		val newWideGamut = ColorModeHelper.getColorMode(newConfig) and Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_MASK
		if (wideGamut != newWideGamut)
			ColorModeHelper.setColorMode(out, ColorModeHelper.getColorMode(out) or newWideGamut)
		val hdr = ColorModeHelper.getColorMode(oldConfig) and Configuration.COLOR_MODE_HDR_MASK
		val newHdr = ColorModeHelper.getColorMode(newConfig) and Configuration.COLOR_MODE_HDR_MASK
		if (hdr != newHdr)
			ColorModeHelper.setColorMode(out, ColorModeHelper.getColorMode(out) or newHdr)
	}

	/**
	 * Hands [apk] to the system package installer. Without the "install unknown apps" permission
	 * it opens the settings screen instead and returns false.
	 * Returns true if the installer UI was launched.
	 */
	fun installApk(context: Context, apk: File): Boolean {
		// The caller gets false and has to call again once the user has granted the permission.
		if (!canInstallUnknownApps(context)) {
			requestInstallPermission(context)
			return false
		}
		return try {
			// getUriForFile throws if the file is outside the provider's configured paths. That
			// exception lands in the catch below and gives false.
			val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk)
			// The read-grant flag lets the installer open the content URI. NEW_TASK is needed
			// because context may not be an Activity.
			val view = Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(view); true
		} catch (t: Throwable) {
			Log.w("Update", "install failed", t); false
		}
	}

	/** Result is cached per application context. */
	@Synchronized
	fun isInstantApp(context: Context): Boolean {
		// The cache is keyed by the application context, so every Activity context of the same app
		// shares one result.
		val app = context.applicationContext
		val cached = instantAppContext
		if (cached != null) {
			val result = instantAppCache
			// A different application context, compared by identity, falls through and recomputes.
			if (result != null && cached === app) return result
		}
		// The cache is cleared before recomputing, so if the check throws, no stale result stays
		// paired with the old context.
		instantAppCache = null
		val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			app.packageManager.isInstantApp
		else {
			try {
				// Below API 26, finding this runtime class in the context's class loader counts as
				// running as an instant app.
				context.classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime")
				true
			} catch (exception: ClassNotFoundException) {
				false
			}
		}
		instantAppContext = app
		instantAppCache = result
		return result
	}

	/** Delete every cached APK except [keep]. */
	fun deleteOldUpdates(context: Context, keep: File?) {
		// mkdirs makes sure the directory exists. listFiles returns null on an I/O error, and then
		// nothing is deleted.
		val dir = File(context.filesDir, "updates").apply { mkdirs() }
		// Files are matched by absolute path, and a null keep deletes everything. File.delete
		// removes a subdirectory only if it is empty.
		dir.listFiles()?.forEach { f ->
			if (keep == null || f.absolutePath != keep.absolutePath) f.delete()
		}
	}

	/**
	 * A missing file or invalid JSON yields an empty object, so callers can always put or remove
	 * keys.
	 */
	fun readUpdateState(context: Context): JSONObject =
		runCatching { JSONObject(File(context.filesDir, "xvpn_update.json").readText()) }.getOrElse { JSONObject() }

	fun requestInstallPermission(context: Context) {
		// Below API 26 this does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			runCatching {
				val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
					.setData(Uri.parse("package:" + context.packageName))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				context.startActivity(i)
			}.onFailure { Log.w("Update", "cannot open install-permission settings", it) }
		}
	}

	/**
	 * Any earlier pending entry is overwritten. Only the APK's file name is stored, not its path.
	 */
	fun savePendingUpdate(context: Context, info: UpdateInfo, apk: File) {
		val o = readUpdateState(context)
		o.put(
			"pending", JSONObject()
				.put("versionCode", info.versionCode).put("versionName", info.versionName).put("builtAt", info.builtAt)
				.put("sha256", info.sha256).put("file", apk.name)
		)
		writeUpdateState(context, o)
	}

	fun sha256Hex(file: File): String {
		val digest = MessageDigest.getInstance("SHA-256")
		// The file is read in 64 KiB chunks. A read result of -1 (end of stream) or 0 ends the
		// loop.
		val buf = ByteArray(65536)
		FileInputStream(file).use { input ->
			while (true) {
				val read = input.read(buf)
				if (read <= 0) break
				digest.update(buf, 0, read)
			}
		}
		// Each byte becomes two lowercase hex digits, and negative bytes format as unsigned (-1
		// gives "ff"). The result is always 64 characters long.
		return digest.digest().joinToString("") { "%02x".format(it) }
	}

	fun writeUpdateState(context: Context, o: JSONObject) {
		// Each call serializes the whole object and replaces the file.
		runCatching { File(context.filesDir, "xvpn_update.json").writeText(o.toString()) }
	}
}
