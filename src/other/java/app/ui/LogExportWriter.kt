/*
 * Writes the given byte array to the pipe's file descriptor in one call. Any failure is dropped,
 * including a null array, which throws inside runCatching.
 */
package app.ui

import android.content.ContentProvider
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.FileOutputStream

class LogExportWriter : ContentProvider.PipeDataWriter<Any?> {
	override fun writeDataToPipe(descriptor: ParcelFileDescriptor, uri: Uri, mimeType: String, opts: Bundle?, data: Any?) {
		val bytes = data as ByteArray?
		val output = descriptor.getFileDescriptor()
		kotlin.runCatching {
			FileOutputStream(output).write(bytes!!)
		}
	}
}
