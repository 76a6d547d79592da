package listeners

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.fragment.ConfigNamingDialogFragment
import org.amnezia.awg.model.TunnelManager

/**
 * The naming dialog's buttons. Kind 0 (create) creates a tunnel from the typed name and the parsed
 * config and closes the dialog; an error (bad or taken name, bad config) is shown on the name field
 * and the dialog stays open. Kind 1 (cancel) closes the dialog.
 */
class ConfigNamingClickListener(
    private val fragment: ConfigNamingDialogFragment,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind != 0) {
            fragment.dismiss()
            return
        }
        val binding = fragment.binding ?: return
        val name = binding.tunnelNameText.text?.toString().orEmpty()
        fragment.lifecycleScope.launch {
            try {
                TunnelManager.create(name, fragment.config ?: throw checkNotNull(fragment.configError))
                fragment.dismiss()
            } catch (e: Exception) {
                binding.tunnelNameTextLayout.error = e.message
            }
        }
    }
}
