@file:JvmName("AppLanguageKt")

package com.garsavik.calmscape

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import java.util.Locale

private const val LANGUAGE_PREFERENCES = "app_language"

private const val LANGUAGE_KEY = "language_tag"

/** Returns the language the user explicitly selected, falling back to the framework resolution. */
fun Context.selectedAppLanguage(): AppLanguage {
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSystemService(LocaleManager::class.java).applicationLocales.let {
            // An empty list means no per-app choice, so the resolved configuration locale is used.
            if (it.isEmpty) resources.configuration.locales[0] else it[0]
        }
    } else {
        resources.configuration.locales[0]
    }
    // A missing first locale falls back to English.
    return locale?.let(AppLanguage::from) ?: AppLanguage.ENGLISH
}

/** Applies an in-app language preference without restarting the whole process. */
fun Context.applyAppLanguage(language: AppLanguage) {
    // apply() updates the in-memory value at once, so wrapWithSavedLanguage on the recreated
    // activity already reads the new tag.
    getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE)
        .edit().putString(LANGUAGE_KEY, language.languageTag).apply()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSystemService(LocaleManager::class.java).applicationLocales =
            LocaleList.forLanguageTags(language.languageTag)
    } else {
        // Older versions pick up the language only through recreating the activity. With no
        // Activity in the wrapper chain, nothing is recreated.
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
    // This also changes the process default, which affects locale-sensitive formatting outside
    // this context.
    Locale.setDefault(locale)
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    configuration.setLayoutDirection(locale)
    return createConfigurationContext(configuration)
}

private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
