/*
 * Downloads the offered update APK into filesDir/updates and reports the outcome to the UI thread.
 * run() builds the final and temporary file paths, calls download(), then posts onDownloadFinished
 * with the finished file or null. download() streams the HTTP body into the .tmp file through
 * copyBody, checks the hash, renames the file into place and records it as the pending update.
 * copyBody polls UpdateUi.cancelled before each read and posts progress once per chunk. Each
 * failure or cancellation path goes through discardPartial and yields null.
 */
package app.update

import android.app.Activity
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.progressindicator.CircularProgressIndicator
import app.service.UpdateUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the offered APK into the updates directory and reports the result on the UI thread.
 */
class UpdateDownloader(
	val activity: Activity,
	val info: UpdateInfo,
	val dialog: AlertDialog,
	val progress: CircularProgressIndicator,
	val statusText: TextView,
	val sizeText: TextView
) : Runnable {

	override fun run() {
		val updates = File(activity.filesDir, "updates").apply { mkdirs() }
		// The file name is keyed by versionCode, so downloading the same version again replaces
		// the earlier file at the final move.
		val apkFile = File(updates, "exampleapp-${info.versionCode}.apk")
		val tmpFile = File(updates, apkFile.name + ".tmp")

		val downloaded = download(apkFile, tmpFile)

		// This is posted even when download returned null, so the UI always learns how the
		// download ended.
		activity.runOnUiThread({ onDownloadFinished(dialog, activity, downloaded) })
	}

	/**
	 * Returns null on a non-200 response, cancellation, hash mismatch, a failed rename or any
	 * thrown exception; thrown exceptions are logged by getOrElse.
	 */
	private fun download(apkFile: File, tmpFile: File): File? =
		runCatching {
			var connection: HttpURLConnection? = null
			try {
				connection = (URL(info.url).openConnection() as HttpURLConnection).apply {
					connectTimeout = 15_000
					readTimeout = 30_000
					instanceFollowRedirects = true
				}
				connection.connect()
				if (connection.responseCode != HttpURLConnection.HTTP_OK) {
					Log.w("Update", "download HTTP ${connection.responseCode}")
					connection.disconnect()
					discardPartial(tmpFile)
					return@runCatching null
				}

				connection.inputStream.use { input ->
					FileOutputStream(tmpFile).use { output ->
						if (!copyBody(input, output, connection.contentLength.toLong())) {
							Log.i("Update", "download cancelled")
							discardPartial(tmpFile)
							return@runCatching null
						}
					}
				}
				connection.disconnect()
				// The flag is checked again because cancellation can be set after the last chunk
				// has been read.
				if (UpdateUi.cancelled) {
					discardPartial(tmpFile)
					return@runCatching null
				}

				val actual = UpdateUtils.sha256Hex(tmpFile)
				if (info.sha256.isNotEmpty() && actual != info.sha256) {
					Log.w("Update", "APK hash mismatch: got $actual, expected ${info.sha256}")
					discardPartial(tmpFile)
					return@runCatching null
				}

				// Final move into updates/
				if (apkFile.exists()) apkFile.delete()
				// renameTo reports failure by returning false rather than by throwing, so the
				// result is checked here.
				if (!tmpFile.renameTo(apkFile)) {
					Log.w("Update", "cannot move the download into place")
					discardPartial(tmpFile)
					return@runCatching null
				}
				// Commit the download only after the hash and install path are verified.
				UpdateUtils.savePendingUpdate(activity, info, apkFile)
				// apkFile is passed so that the file just installed into place is the one kept.
				UpdateUtils.deleteOldUpdates(activity, apkFile)
				discardPartial(tmpFile)
				apkFile
			} finally {
				// This runs on every path, including early returns; runCatching keeps a second
				// disconnect from raising.
				runCatching { connection?.disconnect() }
			}
		}.getOrElse { error ->
			Log.w("Update", "download failed", error)
			discardPartial(tmpFile)
			null
		}

	/**
	 * Returns false only when cancelled and true when the stream ends.
	 */
	private fun copyBody(input: InputStream, output: FileOutputStream, total: Long): Boolean {
		val buffer = ByteArray(65536)
		var done = 0L
		var read: Int
		while (true) {
			if (UpdateUi.cancelled) {
				return false
			}
			read = input.read(buffer)
			// read returns -1 at end of stream, and a zero-length read is also treated as the end.
			if (read <= 0) {
				break
			}
			output.write(buffer, 0, read)
			done += read
			// Integer division truncates. For example, total 200000 and done 65536 give 6553600 /
			// 200000 = 32.
			val percent = if (total > 0) (done * 100 / total).toInt() else 0
			// The UI thread gets the byte count as it is at this point.
			val received = done
			activity.runOnUiThread({ updateDownloadProgress(dialog, progress, percent, statusText, total, sizeText, activity, received) })
		}
		return true
	}

	private fun discardPartial(tmp: File) {
		// A name ending in ".apk.tmp" does not end with ".apk", so the temp file is deleted here;
		// the second check removes an empty file whatever its name.
		if (tmp.exists() && !tmp.name.endsWith(".apk")) {
			tmp.delete()
		}
		if (tmp.exists() && tmp.length() == 0L) {
			tmp.delete()
		}
	}
}
