/*
 * Builds the app-picker list from every package that holds the INTERNET permission. Each package
 * becomes a TunnelItem, pre-checked when the fragment's checkedPackages already contains its name,
 * and gets a ProtocolSwitchListener so later toggles reach the fragment.
 */
package app.tunnel.servers

import android.Manifest
import android.content.pm.PackageManager
import androidx.databinding.BaseObservable
import org.amnezia.awg.fragment.AppListDialogFragment
import app.tunnel.ui.TunnelItem

internal fun loadAppList(fragment: AppListDialogFragment, packageManager: PackageManager, apps: ArrayList<BaseObservable>) {
        for (packageInfo in AppListDialogFragment.getPackagesHoldingPermissions(fragment, packageManager, arrayOf(Manifest.permission.INTERNET))) {
            val packageName = packageInfo.packageName
            val info = packageInfo.applicationInfo
            // A package without applicationInfo falls back to the default activity icon and uses
            // its package name as the label.
            val iconDrawable = info?.loadIcon(packageManager) ?: packageManager.defaultActivityIcon
            val name = info?.loadLabel(packageManager)?.toString() ?: packageName
            val isChecked = fragment.checkedPackages.contains(packageName)
            val appData = TunnelItem(iconDrawable, name, packageName, isChecked)
            apps.add(appData)
            appData.addOnPropertyChangedCallback(ProtocolSwitchListener(fragment))
        }
}
