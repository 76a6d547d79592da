/*
 * Lists the account's devices and offers a button that opens the config-add dialog marked as a
 * new-device request. The list is rebuilt in onResume. A coroutine first checks that
 * SubscriptionCacheRepository has an account and stops silently if not. It then fetches rows from
 * DevicesRepository and, on the main thread, sets the count line and replaces every row. Each
 * row's status joins device kind, active state, paid-until date and key code with dot separators.
 * A tap opens the device info screen, which gets the key and name only when the device has a key.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import app.rednomadvpn.client.R

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import subscription.SubscriptionViews

import ui.applyHomeBackHaptic

/**
 * «Устройства подписки»: список устройств аккаунта и кнопка добавления устройства.
 */
class SubscriptionDevicesActivity : LocalizedActivity() {

    /**
     * Bound in onCreate and filled in onResume, which always runs after onCreate.
     */
    lateinit var devicesList: LinearLayout
    lateinit var intro: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_devices)
        findViewById<MaterialToolbar>(R.id.devices_toolbar).applyHomeBackHaptic { finish() }

        devicesList = findViewById(R.id.devices_list)
        intro = findViewById(R.id.devices_intro)
        findViewById<MaterialButton>(R.id.devices_add).setOnClickListener {
            startActivity(Intent(this, ConfigAddDialogActivity::class.java)
                .putExtra(ConfigAddDialogActivity.EXTRA_NEW_FROM, ConfigAddDialogActivity.NEW_FROM_NEW_DEVICE))
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Without an account nothing changes, so the intro and list keep whatever they showed
            // before.
            SubscriptionCacheRepository.getAccount(this@SubscriptionDevicesActivity) ?: return@launch
            val rows = DevicesRepository.devices(this@SubscriptionDevicesActivity)
            withContext(Dispatchers.Main) {
                intro.text = getString(R.string.sub_active_devices, rows.size)
                // Old rows are removed first so that repeated resumes do not stack duplicates.
                devicesList.removeAllViews()
                rows.forEach { dev ->
                    val status = buildString {
                        append(if (dev.isThisDevice) getString(R.string.sub_this_device) else getString(R.string.sub_devices))
                        append(if (dev.active) "  ·  ${getString(R.string.sub_status_active)}" else "  ·  ${getString(R.string.sub_status_expired)}")
                        if (dev.expService.isNotEmpty()) {
                            // expService holds unix seconds as text; a non-numeric value becomes
                            // 0, which formatDate renders as an empty date inside the suffix.
                            append("  ·  ${getString(R.string.sub_paid_suffix, SubscriptionActivity.formatDate(dev.expService.toLongOrNull() ?: 0L))}")
                        }
                        if (dev.authCode.isNotEmpty()) append("  ·  ${getString(R.string.sub_key_suffix, dev.authCode)}")
                    }
                    // Тап → экран устройства; если ключ есть, передаём его и имя устройства.
                    val onTap: View.() -> Unit = if (dev.key.isEmpty()) {
                        { startActivity(Intent(this@SubscriptionDevicesActivity, SubscriptionDeviceInfoActivity::class.java)) }
                    } else {
                        {
                            startActivity(Intent(this@SubscriptionDevicesActivity, SubscriptionDeviceInfoActivity::class.java)
                                .putExtra(SubscriptionDeviceInfoActivity.EXTRA_KEY, dev.key)
                                .putExtra(SubscriptionDeviceInfoActivity.EXTRA_NAME, dev.name.ifEmpty { dev.hwid }))
                        }
                    }
                    devicesList.addView(
                        SubscriptionViews.listRow(
                            this@SubscriptionDevicesActivity,
                            dev.name.ifEmpty { dev.hwid },
                            status,
                            onClick = onTap,
                            trailing = { setImageResource(R.drawable.ic_chevron_right) },
                        ).apply {
                            // Casts the params that listRow set to LinearLayout params to add a 10
                            // dp gap; this depends on listRow having set LinearLayout params.
                            layoutParams = (layoutParams as LinearLayout.LayoutParams).also {
                                it.topMargin = dpToPx(10)
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * The same truncating dp-to-pixel conversion as in SubscriptionActivity.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    companion object {
        const val NONE_VALUE = 0
    }
}
