/*
 * Checks the remote update descriptor and shows the matching toast or dialog. checkForUpdate
 * fetches and parses the descriptor on the IO dispatcher and compares its versionCode with the
 * fixed build number 227. It then checks any stored pending APK against the offered release. The
 * result is folded into UpToDate, UpdateError or UpdateAvailable. Back in the caller's context, it
 * shows a toast or builds a dialog whose positive button is handled by UpdateDialogClickListener.
 * The object also holds the volatile cancelled flag that UpdateDownloader polls between chunks.
 */
package app.update

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.rednomadvpn.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.server.ServerRepository
import app.service.UpdateUtils
import java.io.File

object UpdateUi {
	// Set to stop a running download.
	@Volatile
	var cancelled: Boolean = false
	// The download dialog while a download runs.
	var activeDialog: AlertDialog? = null

	@Volatile
	var checking: Boolean = false

	/**
	 * Check the update descriptor and show a dialog if a newer release is offered.
	 *
	 * @param silent true to skip the toasts for "up to date" and "check failed";
	 *               a silent check also records when it last ran.
	 *
	 * The descriptor is fetched and evaluated on the IO dispatcher.
	 */
	suspend fun checkForUpdate(activity: Activity, silent: Boolean) {
		// Each early exit inside the block returns its CheckResult with return@withContext.
		val resultState: CheckResult =
			withContext(Dispatchers.IO) {
				val descriptorResult =
					runCatching {
						ServerRepository.fetchUpdateInfo(activity)
					}
				descriptorResult.exceptionOrNull()?.let {
					throwable ->
					Log.w("Update", "update descriptor unavailable", throwable)
					// The toast is chosen by type, so the message only reaches the log; a null
					// exception message becomes "network".
					return@withContext UpdateError(message = throwable.message ?: "network")
				}
				// A fetch that completes without throwing but yields null is reported as a
				// rejected descriptor.
				val descriptorJson =
					descriptorResult.getOrNull()
						?: return@withContext UpdateError(message = "descriptor rejected (signature)")

				val info =
					runCatching {
						// getInt and getString throw when versionCode or url is missing, so the
						// descriptor counts as malformed. The optional fields default to an empty
						// string, or to 0 for minVersionCode.
						val json = JSONObject(descriptorJson)
						UpdateInfo(
							versionCode = json.getInt("versionCode"),
							versionName = json.optString("versionName"),
							builtAt = json.optString("builtAt"),
							url = json.getString("url"),
							sha256 = json.optString("sha256").lowercase(),
							minVersionCode = json.optInt("minVersionCode", 0),
							changelog = json.optString("changelog")
						)
					}.getOrElse {
						Log.w("Update", "update descriptor malformed", it)
						return@withContext UpdateError(message = "descriptor malformed")
					}
				val remote = info.versionCode
				if (silent) {
					// Record when the silent check last ran and for which installed build.
					val state =
						UpdateUtils.readUpdateState(activity)
							.put("lastCheckMs", System.currentTimeMillis())
							.put("installedVersionCode", 227)
					UpdateUtils.writeUpdateState(activity, state)
				}
				// An equal versionCode also counts as up to date. Any pending record is cleared,
				// and deleteOldUpdates is called with null.
				if (remote <= 227) {
					UpdateUtils.clearPendingUpdate(activity)
					UpdateUtils.deleteOldUpdates(activity, null)
					return@withContext UpToDate
				}

				// The stored pending record is dropped when its file name is empty, its file is
				// missing, or its rehashed content differs from the stored sha256.
				val pending =
					UpdateUtils.readUpdateState(activity).optJSONObject("pending")?.let {
						json ->
						val fileName = json.optString("file")
						if (fileName.isEmpty()) {
							UpdateUtils.clearPendingUpdate(activity)
							return@let null
						}
						val file = File(File(activity.filesDir, "updates").apply { mkdirs() }, fileName)
						if (!file.exists()) {
							UpdateUtils.clearPendingUpdate(activity)
							return@let null
						}
						val expected = json.optString("sha256")
						if (expected.isNotEmpty() && UpdateUtils.sha256Hex(file) != expected) {
							Log.w("Update", "pending APK hash mismatch, dropping it")
							file.delete()
							UpdateUtils.clearPendingUpdate(activity)
							return@let null
						}
						PendingUpdate(
							versionCode = json.optInt("versionCode"),
							versionName = json.optString("versionName"),
							builtAt = json.optString("builtAt"),
							sha256 = expected,
							file = file
						)
					}
				// The pending APK must match the currently offered release exactly,
				// not merely numerically newer.
				val cachedPending =
					pending?.takeIf { pendingApk ->
						pendingApk.versionCode == remote && pendingApk.sha256 == info.sha256
					}
				// For example, a pending APK with versionCode 230 while 231 is offered gives a
				// null cachedPending, so its file is deleted and the record is cleared.
				if (pending != null && cachedPending == null) {
					Log.i("Update", "stored APK does not match the offered release, dropping it")
					pending.file.delete()
					UpdateUtils.clearPendingUpdate(activity)
				}
				// Only the file of a pending APK that matches the offered release is passed as the
				// one to keep.
				UpdateUtils.deleteOldUpdates(activity, cachedPending?.file)

				UpdateAvailable(info = info, pending = cachedPending)
			}

		when (resultState) {
			is UpToDate -> {
				if (!silent) {
					runCatching {
						Toast.makeText(
							activity,
							R.string.update_latest,
							Toast.LENGTH_LONG
						).show()
					}
				}
			}
			is UpdateError -> {
				Log.w("UpdateUi", "check failed: ${resultState.message}")
				if (!silent) {
					runCatching {
						Toast.makeText(
							activity,
							R.string.update_failed,
							Toast.LENGTH_LONG
						).show()
					}
				}
			}

			is UpdateAvailable -> {
				// The dialog is skipped when the activity is finishing or already destroyed.
				if (activity.isFinishing || activity.isDestroyed) return

				val info  = resultState.info
				val pending  = resultState.pending

				val remote = info.versionCode
				val forced =
					227 < info.minVersionCode
				val changelog = info.changelog
				val view =
					activity.layoutInflater.inflate(
						R.layout.dialog_update_available,
						null
					)
				view
					.findViewById<TextView>(
						R.id.update_dialog_version
					).text =
					activity.getString(
						R.string.update_version_line,
						info.versionName.ifEmpty {
							"1.0"
						},
						remote,
						info.builtAt.ifEmpty {
							"19.11.26"
						}
					)
				val changelogView =
					view.findViewById<TextView>(
						R.id.update_dialog_changelog
					)
				// A blank changelog leaves the view at whatever visibility the layout gives it.
				if (!changelog.isBlank()) {
					changelogView.text = changelog
					changelogView.visibility = View.VISIBLE
				}
				// cachedPending already requires versionCode == remote, so this is true exactly
				// when pending is non-null.
				val hasPending =
					pending != null &&
							pending.versionCode == remote

				val builder =
					MaterialAlertDialogBuilder(activity)
				builder.setTitle(
					if (hasPending) {
						R.string.update_downloaded_title
					} else {
						R.string.update_available_title
					}
				)
				builder.setView(view)
				builder.setPositiveButton(
					if (hasPending) {
						R.string.update_install
					} else {
						R.string.update_download
					},
					UpdateDialogClickListener(
						hasPending = hasPending,
						activity = activity,
						pending = pending,
						info = info,
					)
				)
				// A forced update offers no way to put it off.
				if (!forced) builder.setNegativeButton(
					R.string.update_later,
					null
				)
				val dialog = builder.create()
				// A forced dialog also cannot be dismissed with back or by touching outside it.
				dialog.setCancelable(!forced)
				dialog.show()
			}
		}
	}
}
