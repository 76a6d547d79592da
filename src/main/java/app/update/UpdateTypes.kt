package app.update

import android.app.Activity
import android.content.DialogInterface
import android.text.format.Formatter
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.rednomadvpn.client.R
import app.service.UpdateUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.io.File

/** A release as the update descriptor offers it. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val builtAt: String,
    val url: String,
    val sha256: String,
    val minVersionCode: Int,
    val changelog: String,
)

/** A downloaded and verified APK that waits to be installed. */
data class PendingUpdate(
    val versionCode: Int,
    val versionName: String,
    val builtAt: String,
    val sha256: String,
    val file: File,
)

/** What an update check found. */
sealed class CheckResult

class UpdateError(val message: String) : CheckResult()

object UpToDate : CheckResult()

class UpdateAvailable(val info: UpdateInfo, val pending: PendingUpdate?) : CheckResult()

/**
 * The "update available" dialog's positive button: installs the pending APK, or shows a progress
 * dialog and downloads the release on a worker thread.
 */
class UpdateDialogClickListener(
    val hasPending: Boolean,
    val activity: Activity,
    val pending: PendingUpdate?,
    val info: UpdateInfo,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (hasPending && pending != null) {
            if (!UpdateUtils.installApk(activity, pending.file)) {
                Toast.makeText(activity, R.string.update_permission_needed, Toast.LENGTH_LONG).show()
            }
            return
        }
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val progress = CircularProgressIndicator(activity).apply { isIndeterminate = true }
        val status = TextView(activity).apply { setText(R.string.update_downloading) }
        val size = TextView(activity)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(progress)
            addView(status)
            addView(size)
        }
        val download = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_download)
            .setView(content)
            .setNegativeButton(android.R.string.cancel) { _, _ -> UpdateUi.cancelled = true }
            .setCancelable(false)
            .create()
        UpdateUi.cancelled = false
        UpdateUi.activeDialog = download
        download.show()
        Thread(UpdateDownloader(activity, info, download, progress, status, size), "update-download").start()
    }
}

/** Shows the download's progress while its dialog is up. */
fun updateDownloadProgress(
    dialog: AlertDialog,
    progress: CircularProgressIndicator,
    percent: Int,
    statusText: TextView,
    total: Long,
    sizeText: TextView,
    activity: Activity,
    received: Long,
) {
    if (!dialog.isShowing) return
    if (total > 0 && progress.isIndeterminate) {
        progress.isIndeterminate = false
    }
    progress.progress = percent
    statusText.text = activity.getString(R.string.update_downloading_percent, percent)
    val done = Formatter.formatShortFileSize(activity, received)
    sizeText.text = if (total > 0) done + " / " + Formatter.formatShortFileSize(activity, total) else done
}

/**
 * Ends a download: closes its dialog, then hands the APK to the installer, or says that it failed
 * ([file] null) or that the install permission is needed. Nothing happens after a cancel.
 */
fun onDownloadFinished(dialog: AlertDialog, activity: Activity, file: File?) {
    if (UpdateUi.activeDialog === dialog) {
        UpdateUi.activeDialog = null
    }
    // The flag is read and reset together, so a cancel affects only this one completion.
    val cancelled = UpdateUi.cancelled
    UpdateUi.cancelled = false
    if (dialog.isShowing) {
        dialog.dismiss()
    }
    if (activity.isFinishing || activity.isDestroyed || cancelled) return
    if (file == null) {
        runCatching { Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show() }
    } else if (!UpdateUtils.installApk(activity, file)) {
        runCatching { Toast.makeText(activity, R.string.update_permission_needed, Toast.LENGTH_LONG).show() }
    }
}
