package org.amnezia.awg.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.config.ConfigParseException
import app.config.TunnelConfig
import app.rednomadvpn.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import listeners.ConfigNamingClickListener
import org.amnezia.awg.databinding.ConfigNamingDialogFragmentBinding

/**
 * Parses the config text in onCreate and builds a dialog that asks for a tunnel name.
 */
class ConfigNamingDialogFragment : DialogFragment() {
    var binding: ConfigNamingDialogFragmentBinding? = null
    var config: TunnelConfig? = null
    /** Why the config text could not be parsed; shown on the name field, and creating fails with it. */
    var configError: IllegalArgumentException? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "config_text" argument is required; if it is missing, the !! throws.
        val configText = requireArguments().getString("config_text")!!
        // Parse errors and I/O errors both become an IllegalArgumentException that the dialog shows.
        try {
            config = TunnelConfig.parse(ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8)))
        } catch (e: ConfigParseException) {
            configError = IllegalArgumentException(
                "Invalid config: ${e.message}",
                e,
            )
        } catch (e: IOException) {
            configError = IllegalArgumentException(
                "Invalid config: ${e.message}",
                e,
            )
        }
    }

    @Suppress("ktlint:standard:annotation")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val alertDialogBuilder = MaterialAlertDialogBuilder(activity)
        alertDialogBuilder.setTitle(R.string.import_from_qr_code)

        // Inflated without a parent because the alert dialog hosts the root view.
        binding = ConfigNamingDialogFragmentBinding.inflate(activity.layoutInflater, null, false)
        binding?.let {
            // Pending bindings are applied before the view is handed to the dialog.
            it.executePendingBindings()
            it.tunnelNameTextLayout.error = configError?.message
            alertDialogBuilder.setView(it.root)
        }
        // ConfigNamingClickListener gets kind 0 for the positive button and 1 for the negative
        // button.
        val createListener = ConfigNamingClickListener(this, 0)
        alertDialogBuilder.setPositiveButton(
            R.string.create_tunnel,
            createListener,
        )
        alertDialogBuilder.setNegativeButton(
            R.string.cancel,
            ConfigNamingClickListener(this, 1),
        )
        return alertDialogBuilder.create().also {
            // The soft keyboard is shown as soon as the dialog window appears.
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            // The create button closes the dialog only once the tunnel exists, so an error stays
            // visible: its click goes to the listener without the alert dialog's own dismiss.
            it.setOnShowListener { _ ->
                it.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { _ ->
                    createListener.onClick(it, AlertDialog.BUTTON_POSITIVE)
                }
            }
        }
    }
}
