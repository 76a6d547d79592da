/*
 * Extends the barcode library's capture screen to keep a reference to the scanner view the base
 * class creates, then gives that view its own settings object once the base setup has run.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import s1.i0_2

class ScanCaptureActivity : CaptureActivity() {
    private var barcodeView: DecoratedBarcodeView? = null

    override fun initializeContent(): DecoratedBarcodeView {
        // Keep the scanner view so onCreate can configure it.
        val view = super.initializeContent()
        // The base onCreate builds its content through this method, so the field is filled during
        // super.onCreate and is null before that.
        barcodeView = view
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate, so the view already exists; if it was never created, the
        // settings step is skipped.
        barcodeView?.let { view ->
            // Own camera settings for the scanner preview.
            val settings = i0_2()
            settings.d = 2
            settings.b = true
            settings.c = true
            // A fresh i0_2 with d, b and c set is assigned to view.a.l, replacing whatever the
            // base class placed there.
            view.a.l = settings
        }
    }

}
