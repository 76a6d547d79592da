package app.ui

import android.graphics.drawable.Drawable

data class AppRow(val title: String, val subtitle: String, val icon: Drawable?, val localId: String?) {
    // A row is never dimmed, but the flag still takes part in hashing and the text form.
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = result * 31 + subtitle.hashCode()
        // A null icon or localId adds 0.
        result = result * 31 + (icon?.hashCode() ?: 0)
        // This is a constant term, so equal rows still hash equally under the generated equals.
        result = result * 31 + false.hashCode()
        result = result * 31 + (localId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "Row(title=$title, subtitle=$subtitle, icon=$icon, dimmed=false, localId=$localId)"
}
