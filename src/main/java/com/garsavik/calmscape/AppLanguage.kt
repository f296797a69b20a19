/*
 * Maps the supported app languages to language tags and label resources, stores the chosen tag in
 * private shared preferences, and applies it. On Android 13 and later the system LocaleManager
 * holds the per-app locale. On older versions the hosting activity is recreated, and
 * wrapWithSavedLanguage builds a context from the saved tag and also sets the JVM default locale.
 */
package com.garsavik.calmscape

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.annotation.StringRes

import java.util.Locale

enum class AppLanguage(
    val languageTag: String,
    @StringRes val labelRes: Int,
) {
    ENGLISH("en", R.string.language_english),
    SIMPLIFIED_CHINESE("zh-CN", R.string.language_simplified_chinese),
    TRADITIONAL_CHINESE("zh-TW", R.string.language_traditional_chinese),
    JAPANESE("ja", R.string.language_japanese),
    KOREAN("ko", R.string.language_korean);

    companion object {
        /**
         * Only the language matters, plus script or region for Chinese: zh-Hant or zh-HK gives
         * TRADITIONAL_CHINESE, while plain zh or zh-SG gives SIMPLIFIED_CHINESE; any other
         * language, such as fr, falls back to ENGLISH.
         */
        fun from(locale: Locale): AppLanguage = when (locale.language) {
            "ja" -> JAPANESE
            "ko" -> KOREAN
            "zh" -> if (
                locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")
            ) {
                TRADITIONAL_CHINESE
            } else {
                SIMPLIFIED_CHINESE
            }
            else -> ENGLISH
        }
    }
}

private const val LANGUAGE_PREFERENCES = "app_language"

private const val LANGUAGE_KEY = "language_tag"

/** Returns the language the user explicitly selected, falling back to the framework resolution. */
fun Context.selectedAppLanguage(): AppLanguage {
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSystemService(LocaleManager::class.java).applicationLocales.let {
            // An empty applicationLocales list means no per-app locale has been set, so the first
            // locale of the resource configuration is used instead.
            if (it.isEmpty) resources.configuration.locales[0] else it[0]
        }
    } else {
        resources.configuration.locales[0]
    }
    // locales[0] can be null for an empty list, which is why English is the final fallback.
    return locale?.let(AppLanguage::from) ?: AppLanguage.ENGLISH
}

/** Applies an in-app language preference without restarting the whole process. */
fun Context.applyAppLanguage(language: AppLanguage) {
    // The tag is saved on every version, so wrapWithSavedLanguage can read it later whichever
    // branch below runs.
    getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE)
        .edit().putString(LANGUAGE_KEY, language.languageTag).apply()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSystemService(LocaleManager::class.java).applicationLocales =
            LocaleList.forLanguageTags(language.languageTag)
    } else {
        // Below Tiramisu nothing applies the locale automatically, so the activity is rebuilt to
        // pick it up; this does nothing when no Activity backs the context.
        findActivity()?.recreate()
    }
}

/**
 * Returns a Context configured with the saved in-app language, defaulting to English,
 * and makes that locale the process default.
 */
fun Context.wrapWithSavedLanguage(): Context {
    val tag = getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE)
        .getString(LANGUAGE_KEY, null) ?: AppLanguage.ENGLISH.languageTag
    val locale = Locale.forLanguageTag(tag)
    // Setting the process default makes locale-dependent formatting match the chosen language.
    Locale.setDefault(locale)
    // The current configuration is copied, so the original context's configuration is left
    // unchanged.
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    configuration.setLayoutDirection(locale)
    return createConfigurationContext(configuration)
}

/**
 * Unwraps the ContextWrapper chain recursively until it reaches an Activity or a context that is
 * not a wrapper.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
