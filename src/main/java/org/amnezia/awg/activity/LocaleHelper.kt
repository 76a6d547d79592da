package org.amnezia.awg.activity

import java.util.Locale

/** The app's locale, set when the language is switched. */
object LocaleHelper {
    fun apply(languageCode: String) {
        Locale.setDefault(Locale.forLanguageTag(languageCode))
    }
}
