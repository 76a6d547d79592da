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
import app.rednomadvpn.client.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import listeners.SheetLayoutListener
import sheet.SheetCallback
import sheet.SheetDialog

/**
 * Bottom sheet for adding tunnels.
 *
 * If the device does not have a camera, creating a tunnel via a QR code is disabled.
 */
class AddTunnelsSheet : BottomSheetDialogFragment() {
    val sheetCallback = SheetCallback(2, this)
    var behavior: BottomSheetBehavior<*>? = null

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
        val drawable = GradientDrawable().apply { setColor(resolvedColor.data) }
        view.background = drawable
    }

    /**
     * Dismisses the sheet, then detaches sheetCallback from behavior. While behavior is null, no
     * callback is removed.
     */
    fun resetSheet() {
        val dialog = dialog
        if (dialog is SheetDialog) {
            var hideable = dialog.behavior
            if (hideable == null) {
                dialog.ensureBehavior()
                hideable = dialog.behavior
            }
            hideable.isHideable
        }

        dismiss()
        behavior?.removeBottomSheetCallback(sheetCallback)
    }
}
