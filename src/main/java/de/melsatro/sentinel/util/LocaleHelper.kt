/*
 * Resolves the interface language from a stored preference or, when none is set, from the OS
 * locale, limited to SUPPORTED with English as the fallback. wrap returns a new context carrying
 * that locale, while applyLocale rewrites the configuration of an existing context's resources.
 * Both also replace the process-wide Locale and LocaleList defaults.
 */
package de.melsatro.sentinel.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Центральный хелпер для управления локализацией интерфейса.
 *
 * Поддерживается выбор языка через SharedPreferences.
 * По умолчанию язык берётся из настроек ОС (Resources.getSystem()).
 * По умолчанию: язык интерфейса = язык ОС.
 */
object LocaleHelper {

    /**
     * Only these codes are ever returned by getEffectiveLanguage; LANG_SYSTEM is a preference
     * value, not a language.
     */
    private val SUPPORTED = setOf(LANG_EN, LANG_DE, LANG_ES, LANG_FR)
    const val LANG_SYSTEM = "system"
    const val LANG_EN = "en"
    const val LANG_DE = "de"
    const val LANG_ES = "es"
    const val LANG_FR = "fr"

    const val PREFS_NAME = "sentinel_prefs"
    const val KEY_LANGUAGE = "sentinel_pref_language"

    @JvmStatic
    fun getLanguagePreference(context: Context?): String {
        if (context == null) return LANG_SYSTEM
        // A missing key, or one removed by storing null through setLanguagePreference, reads back
        // as LANG_SYSTEM.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, LANG_SYSTEM) ?: LANG_SYSTEM
    }

    @JvmStatic
    fun setLanguagePreference(context: Context?, languageCode: String?) {
        if (context == null) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, languageCode)
            .apply()
    }

    @JvmStatic
    fun getEffectiveLanguage(context: Context?): String {
        val pref = getLanguagePreference(context)
        // Example: a preference of "DE" becomes "de", while "it", or an OS language of "pt", ends
        // as "en". A null context reads as LANG_SYSTEM and follows the OS.
        if (LANG_SYSTEM == pref || pref.isEmpty()) {
            val sysLang = getSystemLocale().language.lowercase(Locale.ROOT)
            return if (SUPPORTED.contains(sysLang)) sysLang else LANG_EN
        }

        val lower = pref.lowercase(Locale.ROOT)
        return if (SUPPORTED.contains(lower)) lower else LANG_EN
    }

    @JvmStatic
    fun getEffectiveLocale(context: Context?): Locale {
        return Locale(getEffectiveLanguage(context))
    }

    @JvmStatic
    fun getSystemLocale(): Locale {
        return try {
            // Reads the OS configuration rather than the app's, so it still reflects the device
            // language after wrap or applyLocale changed Locale.getDefault(); that default is only
            // the last-resort fallback.
            val sysConfig = Resources.getSystem()?.configuration
            val locales = sysConfig?.locales
            if (locales != null && !locales.isEmpty) {
                locales.get(0) ?: Locale.getDefault()
            } else {
                @Suppress("DEPRECATION")
                val locale = sysConfig?.locale ?: Locale.getDefault()
                locale
            }
        } catch (e: Exception) {
            Locale.getDefault()
        }
    }

    @JvmStatic
    fun wrap(context: Context?): Context? {
        if (context == null) return null

        val locale = getEffectiveLocale(context)
        Locale.setDefault(locale)

        val res = context.resources ?: return context
        // Copies the configuration so the passed context's own resources stay unchanged.
        val config = Configuration(res.configuration)
        config.setLocale(locale)

        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        config.setLocales(localeList)

        return context.createConfigurationContext(config)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun applyLocale(context: Context?) {
        if (context == null) return

        val locale = getEffectiveLocale(context)
        Locale.setDefault(locale)

        val res = context.resources ?: return
        // Mutates the live configuration object in place and pushes it back with
        // updateConfiguration, which affects every user of these Resources.
        val config = res.configuration ?: return
        config.setLocale(locale)

        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        config.setLocales(localeList)

        res.updateConfiguration(config, res.displayMetrics)
    }
}
