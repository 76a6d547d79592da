/*
 * A settings entry that, when tapped, asks the system status bar to offer adding this app's quick
 * settings tile, with a fixed label and icon.
 */
package org.amnezia.awg.preference

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.util.AttributeSet
import androidx.preference.Preference
import app.rednomadvpn.client.R
import org.amnezia.awg.QuickTileService
import tile.TileAddCallback

class QuickTilePreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    override fun getSummary() = context.getString(R.string.quick_settings_tile_add_summary)

    override fun getTitle() = context.getString(R.string.quick_settings_tile_add_title)

    /**
     * StatusBarManager.requestAddTileService exists from Android 13 on. Its result arrives on the
     * main executor and goes to a TileAddCallback built with this preference and 1.
     */
    override fun onClick() {
        val ctx: Context = context
        ctx.getSystemService(StatusBarManager::class.java).requestAddTileService(ComponentName(ctx, QuickTileService::class.java), ctx.getString(R.string.quick_settings_tile_action), Icon.createWithResource(ctx, R.drawable.ic_tile), context.mainExecutor, TileAddCallback(this, 1))
    }
}
