package org.amnezia.awg.activity

import android.content.Context
import android.os.Bundle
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
}
