package app.localization

/** The language choice stored in `xvpn_language.json`; AUTO follows the system locale. */
enum class AppLanguage { AUTO, RU, EN }
