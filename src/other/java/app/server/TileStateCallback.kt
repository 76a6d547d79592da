/*
 * Keeps the tile in step with whichever tunnel the service currently holds.
 */
package app.server

import androidx.databinding.Observable
import org.amnezia.awg.QuickTileService

class TileStateCallback(private val service: QuickTileService) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable, propertyId: Int) {
        // A sender that is no longer service.tunnel detaches this listener itself, so stale
        // tunnels stop causing redraws.
        if (sender != service.tunnel) {
            sender.removeOnPropertyChangedCallback(this)
        } else if (propertyId == 0 || propertyId == 52) {
            service.updateTile()
        }
    }
}
