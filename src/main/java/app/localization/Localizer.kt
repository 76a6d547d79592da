package app.localization

import android.content.Context
import android.util.Log
import org.json.JSONObject
import app.server.ServerRepository
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * App-wide overrides for resource texts: `locale -> (resource entry name -> text)`.
 */
object Localizer {

    /**
     * Always replaced as a whole map, never changed in place; volatile so other threads see the
     * new map.
     */
    @Volatile var strings: Map<String, Map<String, String>> = emptyMap()
    @Volatile var language: String = "en"
    @Volatile var loaded = false

    /** Текст на активном языке, либо `null`: тогда берётся встроенный ресурс. */
    @JvmStatic
    fun translate(resourceName: String): String? {
        // Null if the active language or the key is absent.
        return strings[language]?.get(resourceName)
    }

    /**
     * `locale -> (ключ -> текст)` из JSON словаря.
     */
    @JvmStatic
    fun parseLocales(json: String): Map<String, Map<String, String>> {
        // Invalid JSON or a missing "locales" object gives an empty map; locales whose value is
        // not an object are skipped.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
        val locales = root.optJSONObject("locales") ?: return emptyMap()
        val result = hashMapOf<String, Map<String, String>>()
        val langs = locales.keys()
        while (langs.hasNext()) {
            val lang = langs.next()
            val dict = locales.optJSONObject(lang) ?: continue
            val values = HashMap<String, String>(dict.length())
            val keys = dict.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                values[key] = dict.optString(key)
            }
            result[lang] = values
        }
        return result
    }

    /**
     * Обновляет словарь и сохраняет его вместе с SHA-256 хешем.
     *
     * Любая ошибка только пишется в лог: текущие тексты остаются.
     */
    @JvmStatic
    fun refresh(context: Context) {
        try {
            val json = ServerRepository.fetchStrings(context) ?: return
            // Lowercase hex of the UTF-8 bytes, 64 characters, compared with the trimmed stored
            // text.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(json.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            val hashFile = File(context.filesDir, "xvpn_strings.sha256")
            // A missing or unreadable hash file never matches, so the dictionary gets parsed.
            val oldHash = if (hashFile.exists()) runCatching { hashFile.readText().trim() }.getOrDefault("") else ""
            // Returns before touching memory; the in-memory texts come from the saved file read by
            // load().
            if (hash == oldHash) {
                Log.i("L10n", "dictionary unchanged (${hash.take(12)})")
                return
            }
            val locales = parseLocales(json)
            if (locales.isEmpty()) {
                // A dictionary without any locale does not replace the stored one.
                Log.w("L10n", "dictionary has no usable locale; keeping the previous one")
                return
            }
            // Memory is updated before the file write; if that write throws, no hash is stored and
            // the next refresh applies the dictionary again.
            strings = locales
            File(context.filesDir, "xvpn_strings.json").writeText(json)
            // The hash is written only after the dictionary itself was saved.
            runCatching { hashFile.writeText(hash) }
            Log.i("L10n", "dictionary updated (${hash.take(12)}): ${locales.keys.joinToString(",")}")
        } catch (t: Throwable) {
            Log.w("L10n", "dictionary refresh failed; keeping the current texts", t)
        }
    }

    /** Loads the stored dictionary once and resolves the active language. */
    fun load(context: Context) {
        // Double-checked with the volatile flag: the file is read once per process, but the
        // language is re-resolved on every call.
        if (!loaded) synchronized(this) {
            if (!loaded) {
                val file = File(context.filesDir, "xvpn_strings.json")
                strings = parseLocales(if (file.exists()) runCatching { file.readText() }.getOrDefault("{}") else "{}")
                loaded = true
            }
        }
        // A missing or malformed language file falls back to AUTO.
        val mode = runCatching {
            val f = File(context.filesDir, "xvpn_language.json")
            JSONObject(if (f.exists()) runCatching { f.readText() }.getOrDefault("{}") else "{}").optString("mode")
        }.getOrDefault("")
        language = resolveLanguage(
            when (mode) {
                "ru" -> AppLanguage.RU
                "en" -> AppLanguage.EN
                else -> AppLanguage.AUTO
            },
        )
    }

    /** Stores the chosen language ("ru", "en" or "auto") and makes it the active one. */
    fun setLanguage(context: Context, code: String) {
        File(context.filesDir, "xvpn_language.json").writeText(JSONObject().put("mode", code).toString())
        load(context)
    }

    @JvmStatic
    fun resolveLanguage(appLanguage: AppLanguage): String {
        return when (appLanguage) {
            AppLanguage.AUTO -> {
                val systemLanguage = Locale.getDefault().language
                // Belarusian system locales also get Russian; every other language gets English.
                if (systemLanguage == "ru" || systemLanguage == "be") "ru" else "en"
            }
            AppLanguage.RU -> "ru"
            AppLanguage.EN -> "en"
        }
    }
}
