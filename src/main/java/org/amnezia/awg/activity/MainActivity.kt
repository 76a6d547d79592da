/*
 * Hosts the tunnel list with a detail pane and keeps back navigation and the Up arrow in step with
 * the fragment back stack. On creation it opens onboarding while VPN consent is not stored, finds
 * whether the layout has a master-detail wrapper, and registers itself as back-stack listener. A
 * back callback pops the stack, and onBackStackChanged enables it and the Up arrow from the entry
 * count. onSelectedTunnelChanged adds, pops or clears detail fragments as the selection changes,
 * and the menu can push the editor over the detail.
 */
package org.amnezia.awg.activity

import app.analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import io.appmetrica.analytics.AppMetrica
import kotlinx.coroutines.launch
import org.amnezia.awg.fragment.TunnelDetailFragment
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.amnezia.awg.onboarding.OnboardingActivity
import app.tunnel.ui.ObservableTunnel

class MainActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    private var supportBar: ActionBar? = null
    private var hasMasterDetail = false
    private var backCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the no-action-bar theme is in place before any view is
        // inflated.
        setTheme(app.rednomadvpn.client.R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(app.rednomadvpn.client.R.layout.main_activity)
        if (Analytics.enabled) {
            runCatching { AppMetrica.reportEvent("screen_" + "main") }
                .exceptionOrNull()
                ?.let { Log.w("Analytics", "analytics call failed", it) }
        }

        // Онбординг показывается, пока не принято согласие на VPN.
        if (!getSharedPreferences(OnboardingActivity.PREFS, MODE_PRIVATE)
                .getBoolean(OnboardingActivity.ACCEPTED_KEY, false)
        ) {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }

        supportBar = supportActionBar
        // The wrapper view exists only in the layout variant that shows list and detail side by
        // side.
        hasMasterDetail = findViewById<View>(app.rednomadvpn.client.R.id.master_detail_wrapper) != null
        supportFragmentManager.addOnBackStackChangedListener(this)

        // Registered with this activity as owner, so it is dropped when the activity is destroyed.
        backCallback = onBackPressedDispatcher.addCallback(this) {
            supportFragmentManager.popBackStack()
        }
        // Called once by hand so the callback and Up arrow match the stack after recreation,
        // before any change fires the listener.
        onBackStackChanged()

        lifecycleScope.launch {
            app.core.StartupTunnel.init(this@MainActivity)
        }
    }

    override fun onBackStackChanged() {
        val count = supportFragmentManager.backStackEntryCount
        // With an empty stack the callback is disabled, so Back falls through to the default
        // behaviour of finishing the activity.
        backCallback?.isEnabled = count >= 1
        // In master-detail the first entry is the detail pane already shown beside the list, so Up
        // appears only at 2, with the editor on top; in a single pane it appears from 1.
        supportBar?.setDisplayHomeAsUpEnabled(count >= (if (hasMasterDetail) 2 else 1))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(app.rednomadvpn.client.R.menu.main_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Routed through the dispatcher so Up does what Back does, popping the stack via
                // backCallback when it is enabled.
                onBackPressedDispatcher.onBackPressed()
                return true
            }

            app.rednomadvpn.client.R.id.menu_action_edit -> {
                supportFragmentManager.beginTransaction().replace(
                    app.rednomadvpn.client.R.id.detail_container,
                    TunnelEditorFragment()
                )
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit()
                return true
            }

            // Returning false lets the save item go on to other menu handlers, such as fragments.
            app.rednomadvpn.client.R.id.menu_action_save -> return false
            app.rednomadvpn.client.R.id.menu_settings -> {
                startActivity(Intent(this, ProtocolSettingsActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSelectedTunnelChanged(tunnel: ObservableTunnel?): Boolean {
        val fragmentManager = supportFragmentManager
        // Returns false without touching the stack, since a transaction committed after state is
        // saved would throw.
        if (fragmentManager.isStateSaved)
            return false
        val count = fragmentManager.backStackEntryCount
        if (tunnel == null) {
            // Popping inclusively from entry 0 empties the whole stack, removing detail and
            // editor.
            fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        }
        // Count 1 means the detail is already shown and is left as is; count 2 means the editor
        // sits on the detail, so selecting another tunnel pops the editor and leaves the detail.
        when (count) {
            0 -> fragmentManager.beginTransaction()
                .add(app.rednomadvpn.client.R.id.detail_container, TunnelDetailFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit()
            2 -> fragmentManager.popBackStack()
        }
        return true
    }
}
