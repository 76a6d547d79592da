package org.amnezia.awg.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.LayoutInflaterCompat
import app.context.AppContextWrapper
import app.localization.LocalizingInflaterFactory
import app.localization.Localizer

/** Base of the screens whose texts follow the [Localizer] language and its server overrides. */
abstract class LocalizedActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        Localizer.load(newBase)
        super.attachBaseContext(AppContextWrapper(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompat's own view factory keeps creating the views; the wrapper then localizes them.
        LayoutInflaterCompat.setFactory2(
            layoutInflater,
            LocalizingInflaterFactory(delegate as? LayoutInflater.Factory2, null),
        )
        super.onCreate(savedInstanceState)
    }

    /** Starts [intent] with a slide transition. */
    fun startActivityWithSlide(intent: Intent) {
        startActivity(intent)
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    /**
     * Diagnostic report for feedback: app, device and language, then this process's recent log;
     * kind "crash" takes a longer log tail than "short". Blocking: call it off the main thread.
     */
    fun assembleReport(kind: String): String {
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
        val lines = if (kind == "crash") 2000 else 200
        val log = runCatching {
            ProcessBuilder("logcat", "-d", "-t", "$lines", "--pid=${Process.myPid()}")
                .redirectErrorStream(true).start()
                .inputStream.bufferedReader().use { it.readText() }
        }.getOrElse { "log unavailable: ${it.message}\n" }
        return "kind: $kind\napp: $packageName $version\n" +
            "android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "device: ${Build.MANUFACTURER} ${Build.MODEL}\nlanguage: ${Localizer.language}\n\n$log"
    }
}
