package com.garsavik.calmscape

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
         * Unlisted languages fall back to English. Chinese is Traditional when the script is Hant
         * or the region is TW, HK or MO, otherwise Simplified.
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
