package app.ui

import android.graphics.drawable.Drawable

/**
 * The generated equality also compares icon through the Drawable's own equals.
 */
data class InstalledApp(val pkg: String, val label: String, val icon: Drawable?)
