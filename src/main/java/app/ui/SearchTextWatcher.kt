/*
 * Acts only after the text has changed, in one of two modes. Mode 0 filters the app list, and any
 * other mode shows a preview of the typed address.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import app.rednomadvpn.client.R
import app.server.AddressUtils
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import org.amnezia.awg.activity.SplitListActivity

/**
 * All fields are typed Any, and the mode decides their types. In mode 0, target is the filtered
 * list, source the full list and host the adapter. Otherwise target is the preview TextView,
 * source the TextInputLayout and host the activity.
 */
class SearchTextWatcher(
	val target: Any,
	val source: Any,
	val mode: Int,
	val host: Any,
) : TextWatcher {

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
	}

	override fun afterTextChanged(editable: Editable?) {
		when (mode) {
			0 -> {
				val all = source as ArrayList<InstalledApp>
				val filtered = target as ArrayList<InstalledApp>
				// Matching ignores case by lowercasing with Locale.ROOT, and an empty query
				// restores the full list.
				val query = (editable?.toString() ?: "").trim().lowercase(Locale.ROOT)
				filtered.clear()
				val matches = if (query.isEmpty()) all
				else all.filter { it.label.lowercase(Locale.ROOT).contains(query) }
				filtered.addAll(matches)
				(host as SplitAppAdapter).notifyDataSetChanged()
			}
			else -> {
				val preview = target as TextView
				val text = editable?.toString() ?: ""
				// Blank input hides the preview and also clears any error on the input field.
				if (text.isBlank()) {
					preview.visibility = android.view.View.GONE
					(source as TextInputLayout).error = null
				} else {
					preview.visibility = android.view.View.VISIBLE
					preview.text = (host as SplitListActivity).getString(R.string.split_add_preview, AddressUtils.toPreview(text))
				}
			}
		}
	}
}
