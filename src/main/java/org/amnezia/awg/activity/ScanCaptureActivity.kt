/*
 * Extends the barcode library's capture screen to keep a reference to the scanner view the base
 * class creates, then gives that view its own settings object once the base setup has run.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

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
            // Own camera settings for the scanner preview: continuous focus and the camera's
            // barcode scene mode, for a code held close to the lens.
            val settings = CameraSettings()
            settings.focusMode = CameraSettings.FocusMode.CONTINUOUS
            settings.isContinuousFocusEnabled = true
            settings.isBarcodeSceneModeEnabled = true
            // The fresh settings replace whatever the base class placed on the preview.
            view.barcodeView.cameraSettings = settings
        }
    }

}
