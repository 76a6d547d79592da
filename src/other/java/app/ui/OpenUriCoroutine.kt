package app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.activity.TvMainActivity

/** Passes [uri] and the activity's content resolver to [openUriTo] on the IO dispatcher. */
class OpenUriCoroutine(
    private val activity: TvMainActivity,
    private val uri: Uri?,
    private val kind: Int,
) {
    suspend fun invoke() {
        val resolver = activity.contentResolver
        // Only the first kind requires a non-null uri.
        val target = if (kind == 0) uri!! else uri
        // Kind 0 maps to callback kind 1, and any other kind maps to 2.
        val callback = ResultCallback(activity, if (kind == 0) 1 else 2)
        // Only openUriTo runs on IO.
        withContext(Dispatchers.IO) { openUriTo(resolver, target, callback) }
    }
}
