/*
 * Holds a package name, its label and an optional icon as plain Java fields.
 */
package app.ui

import android.graphics.drawable.Drawable

data class InstalledApp(@JvmField val packageName: String, @JvmField val label: String, @JvmField val icon: Drawable?)
