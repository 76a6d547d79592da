/*
 * Data-binding listener that redraws the quick-settings tile through updateTile whenever property
 * id 0 or 31 changes; it ignores every other id.
 */
package app.server

import androidx.databinding.Observable
import org.amnezia.awg.QuickTileService

class TileRefreshCallback(private val service: QuickTileService) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable, propertyId: Int) {
        if (propertyId == 0 || propertyId == 31) {
            QuickTileService.enabled
            service.updateTile()
        }
    }
}
