/*
 * Settings screen for protocol, split mode, protocol-switch visibility, language, privacy and
 * version info. Each row's click handler writes the choice through ConnectionManager or Localizer,
 * then calls refreshValues, which reads every shown value back from those sources rather than from
 * the views. onResume repeats that refresh, so changes made in other screens, such as the
 * split-mode sheet, show up on return. The language row is the only action that restarts the app's
 * task, so every screen is rebuilt in the new language.
 */
package org.amnezia.awg.activity

import app.analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import connection.ConnectionManager
import connection.ProtocolMode
import io.appmetrica.analytics.AppMetrica
import app.localization.Localizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProtocolSettingsActivity : LocalizedActivity() {

    private lateinit var showProtocolSwitch: MaterialSwitch
    private lateinit var protocolValue: TextView
    private lateinit var languageValue: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(app.rednomadvpn.client.R.layout.activity_protocol_settings)
        if (Analytics.enabled) {
            runCatching { AppMetrica.reportEvent("screen_" + "settings") }
                .exceptionOrNull()
                ?.let { Log.w("Analytics", "analytics call failed", it) }
        }

        val toolbar = findViewById<MaterialToolbar>(app.rednomadvpn.client.R.id.settings_toolbar)
        // Tinted from the theme's colorOnSurface so the back arrow matches the toolbar text in
        // light and dark themes.
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(toolbar.context, app.rednomadvpn.client.R.drawable.abc_ic_ab_back_material))
        toolbar.navigationIcon?.setTint(resolveThemeColor(app.rednomadvpn.client.R.attr.colorOnSurface))
        toolbar.setNavigationOnClickListener { finish() }

        protocolValue = findViewById(app.rednomadvpn.client.R.id.protocol_value)
        findViewById<View>(app.rednomadvpn.client.R.id.protocol_row).setOnClickListener {
            val protocols = ProtocolMode.values()
            // Labels are built in the same order as protocols, so the dialog's which index picks
            // the matching constant.
            val labels = protocols.map { getString(protocolName(it)) }.toTypedArray()
            MaterialAlertDialogBuilder(this)
                .setTitle(app.rednomadvpn.client.R.string.setting_protocol)
                .setItems(labels) { _, which ->
                    ConnectionManager.setProtocol(this, protocols[which])
                    refreshValues()
                }
                .show()
        }

        findViewById<View>(app.rednomadvpn.client.R.id.split_row).setOnClickListener {
            // Nothing is refreshed here; the values shown are re-read in onResume.
            ModeSheet.show(this)
        }

        showProtocolSwitch = findViewById(app.rednomadvpn.client.R.id.show_protocol_switch)
        findViewById<View>(app.rednomadvpn.client.R.id.show_protocol_row).setOnClickListener {
            ConnectionManager.toggleProtocolSwitch(this)
            refreshValues()
        }

        languageValue = findViewById(app.rednomadvpn.client.R.id.language_value)
        findViewById<View>(app.rednomadvpn.client.R.id.language_row).setOnClickListener {
            // Toggles only between the two languages: any current value other than "ru" switches
            // to "ru".
            val newLang = if (Localizer.language == "ru") "en" else "ru"
            lifecycleScope.launch {
                // The provider's dictionary for the texts; without it the bundled texts stay.
                withContext(Dispatchers.IO) { Localizer.refresh(this@ProtocolSettingsActivity) }
                Localizer.setLanguage(this@ProtocolSettingsActivity, newLang)
                LocaleHelper.apply(newLang)
                // CLEAR_TASK with NEW_TASK finishes every activity in the task and starts
                // MainActivity fresh, so no screen keeps texts in the old language.
                startActivity(Intent(this@ProtocolSettingsActivity, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                ))
            }
        }

        findViewById<View>(app.rednomadvpn.client.R.id.privacy_row).setOnClickListener {
            org.amnezia.awg.onboarding.OnboardingActivity.showPrivacy(this)
        }

        // Строка обновления: версия, код сборки и дата выпуска.
        val updateRow = findViewById<View>(app.rednomadvpn.client.R.id.update_row)
        val versionText = findViewById<TextView>(app.rednomadvpn.client.R.id.update_version)
        val summaryText = findViewById<TextView>(app.rednomadvpn.client.R.id.update_summary)
        val settingsVersionText = findViewById<TextView>(app.rednomadvpn.client.R.id.settings_version)
        val BUILD_VERSION_NAME = "1.0"
        val BUILD_VERSION_CODE = 227
        val BUILD_RELEASE_DATE = "19.11.26"
        // The three values fill update_version_line's format arguments in order: name, code, date.
        versionText.text = getString(
            app.rednomadvpn.client.R.string.update_version_line,
            BUILD_VERSION_NAME, BUILD_VERSION_CODE, BUILD_RELEASE_DATE
        )
        summaryText.setText(app.rednomadvpn.client.R.string.app_version_hint)
        updateRow.setOnClickListener {
            org.amnezia.awg.dialog.AboutDialogFragment()
                .show(supportFragmentManager, "about")
        }
        // Hidden because the update row above already shows the version.
        settingsVersionText.visibility = View.GONE

        refreshValues()
    }

    override fun onResume() {
        super.onResume()
        refreshValues()
    }

    private fun resolveThemeColor(attr: Int): Int {
        val tv = android.util.TypedValue()
        theme.resolveAttribute(attr, tv, true)
        // A nonzero resourceId means the attribute points at a colour resource, which is loaded;
        // otherwise data holds the colour value itself.
        return if (tv.resourceId != 0) ContextCompat.getColor(this, tv.resourceId) else tv.data
    }

    private fun refreshValues() {
        // Any language other than "ru" is shown with the English label.
        languageValue.text = getString(
            if (Localizer.language == "ru") app.rednomadvpn.client.R.string.language_ru
            else app.rednomadvpn.client.R.string.language_en,
        )
        showProtocolSwitch.isChecked = ConnectionManager.isProtocolShown(this)
        // Reads the stored mode again, so a choice made in the protocol dialog shows at once.
        protocolValue.text = getString(protocolName(ConnectionManager.getMode(this)))
    }

    /**
     * This when is exhaustive, so adding a ProtocolMode constant fails to compile until it gets a
     * label.
     */
    private fun protocolName(p: ProtocolMode): Int = when (p) {
        ProtocolMode.AUTO -> app.rednomadvpn.client.R.string.protocol_auto
        ProtocolMode.WIREGUARD -> app.rednomadvpn.client.R.string.protocol_wireguard
        ProtocolMode.VLESS -> app.rednomadvpn.client.R.string.protocol_vless
    }
}
