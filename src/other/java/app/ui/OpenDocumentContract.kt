/*
 * Builds an ACTION_OPEN_DOCUMENT intent that accepts any of the given MIME types. It lists the
 * default activities that could handle it and returns the intent as soon as one lies outside the
 * stub packages. Otherwise it throws, so launching the contract fails instead of opening a stub.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Opens the system document picker. When the intent only resolves to the
 * TV "frameworkpackagestubs" packages, ActivityNotFoundException is thrown.
 */
class OpenDocumentContract : ActivityResultContracts.OpenDocument() {
    @Throws(ActivityNotFoundException::class)
    override fun createIntent(context: Context, input: Array<String>): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*")
        val pm = context.packageManager
        // API 33 and later take the flags wrapped in ResolveInfoFlags; older releases take the
        // plain int.
        val intentActivities = (if (Build.VERSION.SDK_INT >= 33) pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())) else pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
        for (info in intentActivities) {
            val packageName = info.activityInfo.packageName
            // This is a substring test, so any package whose name contains either stub name is
            // skipped.
            if (!packageName.contains("com.google.android.tv.frameworkpackagestubs") && !packageName.contains("com.android.tv.frameworkpackagestubs")) {
                return intent
            }
        }
        // Reached when nothing resolves at all or when every match is a stub.
        throw ActivityNotFoundException()
    }
}
