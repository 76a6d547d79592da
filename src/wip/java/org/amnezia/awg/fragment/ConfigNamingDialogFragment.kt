package org.amnezia.awg.fragment

import alert.DialogParams
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import app.rednomadvpn.client.R
import config.ConfigParseException
import config.TunnelConfig
import ui.dialog.InsetAlertDialogBuilder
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
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "config_text" argument is required; if it is missing, the !! throws.
        val configText = requireArguments().getString("config_text")!!
        // Parse errors and I/O errors both become IllegalArgumentException, so bad input fails
        // creation instead of showing a dialog.
        try {
            config = TunnelConfig.parse(ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8)))
        } catch (e: ConfigParseException) {
            throw IllegalArgumentException(
                "Invalid config passed to ConfigNamingDialogFragment",
                e,
            )
        } catch (e: IOException) {
            throw IllegalArgumentException(
                "Invalid config passed to ConfigNamingDialogFragment",
                e,
            )
        }
    }

    @Suppress("ktlint:standard:annotation")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val alertDialogBuilder = InsetAlertDialogBuilder(activity)
        alertDialogBuilder.setTitleResource(R.string.import_from_qr_code)

        // Inflated without a parent because the alert dialog hosts the root view.
        binding = ConfigNamingDialogFragmentBinding.inflate(activity.layoutInflater, null, false)
        binding?.let {
            // Pending bindings are applied before the view is handed to the dialog.
            it.executePendingBindings()
            (alertDialogBuilder.params as DialogParams).view = it.root
        }
        // ConfigNamingClickListener gets kind 0 for the positive button and 1 for the negative
        // button.
        alertDialogBuilder.setPositiveButtonTextRes(
            R.string.create_tunnel,
            ConfigNamingClickListener(this, 0),
        )
        alertDialogBuilder.setNegativeButtonTextRes(
            R.string.cancel,
            ConfigNamingClickListener(this, 1),
        )
        return alertDialogBuilder.create().also {
            // The soft keyboard is shown as soon as the dialog window appears.
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }
}
