package org.amnezia.awg.fragment

import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import app.rednomadvpn.client.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import listeners.SheetLayoutListener
import sheet.SheetCallback

/**
 * Bottom sheet for adding tunnels.
 *
 * If the device does not have a camera, creating a tunnel via a QR code is disabled.
 */
class AddTunnelsSheet : BottomSheetDialogFragment() {
    val sheetCallback = SheetCallback(2, this)
    var behavior: BottomSheetBehavior<*>? = null

    /** Scans a QR code; its text goes to the naming dialog, which replaces this sheet. */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val configText = result.contents ?: return@registerForActivityResult
        ConfigNamingDialogFragment().apply { arguments = bundleOf("config_text" to configText) }
            .show(parentFragmentManager, null)
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // A sheet recreated from saved state is dismissed instead of being restored.
        if (savedInstanceState != null) {
            resetSheet()
        }

        val fragmentContent = inflater.inflate(R.layout.add_tunnels_bottom_sheet, container, false)

        // A missing activity or package manager counts as no camera, so the QR option is hidden.
        if (activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) != true) {
            fragmentContent.findViewById<View>(R.id.create_from_qrcode).apply {
                this.isEnabled = false
                this.visibility = View.GONE
            }
        }
        fragmentContent.findViewById<View>(R.id.create_from_qrcode).setOnClickListener {
            scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE))
        }

        // Make the links in the disclaimer clickable.
        fragmentContent.findViewById<TextView>(R.id.disclaimer)?.movementMethod =
            LinkMovementMethod.getInstance()

        return fragmentContent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.viewTreeObserver.addOnGlobalLayoutListener(
            SheetLayoutListener(view, this),
        )

        // Fill the background with the theme's surface color.
        val resolvedColor = TypedValue()
        // The true argument resolves references, so data holds the final color value.
        requireContext().theme.resolveAttribute(
            R.attr.colorSurface,
            resolvedColor,
            true,
        )
        view.background = GradientDrawable().apply { setColor(resolvedColor.data) }
    }

    /**
     * Dismisses the sheet, then detaches sheetCallback from behavior. While behavior is null, no
     * callback is removed.
     */
    fun resetSheet() {
        val dialog = dialog
        if (dialog is BottomSheetDialog) {
            // getBehavior sets up the sheet's container and behavior if they are not there yet.
            dialog.behavior
        }

        dismiss()
        behavior?.removeBottomSheetCallback(sheetCallback)
    }
}
