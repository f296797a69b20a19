/*
 * Checks the app's pure rules without an Android runtime, so these tests use the plain JUnit
 * runner: sound tiers, the sleep timer's fade and rounding, the breath and tide cycles, the audio
 * variant bag, and how a Locale maps to an AppLanguage.
 */
package com.garsavik.calmscape.core

import com.garsavik.calmscape.AppLanguage
import java.util.Locale
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun soundTierClampsIntensityIntoThreeTiers() {
        // The tier boundaries sit at 4 and 8: 3 is soft, 4 through 7 are mid, and 8 and above are
        // strong, with out-of-range values clamped to the ends.
        assertEquals(listOf("soft", "soft", "mid", "mid", "strong", "strong"), listOf(-4, 3, 4, 7, 8, 12).map(::soundTier))
    }

    @Test
    fun timerFadesOverTheLastFiveSecondsAndRoundsRemainingUp() {
        // A null end means no timer and full gain.
        assertEquals(1f, timerGain(null, 0L))
        // With 2500 ms left the gain is 2500 / 5000 = .5; a time past the end gives 0.
        assertEquals(0.5f, timerGain(10_000L, 7_500L))
        assertEquals(1f, timerGain(60_000L, 0L))
        assertEquals(0f, timerGain(1_000L, 2_000L))
        assertNull(timerRemaining(null, 0L))
        // 1500 ms left rounds up to 2, and a time past the end reports 0.
        assertEquals(2, timerRemaining(10_000L, 8_500L))
        assertEquals(0, timerRemaining(1_000L, 2_000L))
    }

    @Test
    fun breathPhaseInhalesOverTheFirstHalfOfAClampedCycle() {
        // In an 8 s cycle, inhaling covers 0 to 4 s, so at 4 s the expansion peaks and exhaling
        // begins.
        val start = breathPhase(0f, 8)
        assertEquals(0f, start.expansion, 1e-4f)
        assertTrue(start.inhaling)
        val peak = breathPhase(4f, 8)
        assertEquals(1f, peak.expansion, 1e-4f)
        assertFalse(peak.inhaling)
        // cycles outside 6..12 are clamped: 3 acts as 6, so 3 s is the peak
        assertEquals(1f, breathPhase(3f, 3).expansion, 1e-4f)
        // negative time wraps into the cycle
        assertEquals(breathPhase(6f, 8), breathPhase(-2f, 8))
    }

    @Test
    fun tideBreathPhaseWalksInhaleHoldExhaleRest() {
        // Inputs are fractions of one cycle, so −0.25 lands on the same point as 0.75.
        assertEquals(listOf(TideMoment.INHALE, TideMoment.CREST, TideMoment.EXHALE, TideMoment.REST),
            listOf(0.1f, 0.4f, 0.6f, 0.95f).map { tideBreathPhase(it).moment })
        assertEquals(1f, tideBreathPhase(0.4f).level)
        assertEquals(0f, tideBreathPhase(0.95f).level)
        assertEquals(tideBreathPhase(0.75f), tideBreathPhase(-0.25f))
    }

    @Test
    fun variantBagPlaysEachVariantOnceAndNeverRepeatsAcrossRefills() {
        // Seed 7 fixes the sequence, so any failure repeats exactly.
        val bag = AudioVariantBag(3, Random(7))
        val picks = List(300) { bag.next() }
        // 300 picks make 100 refills of 3, and each chunk must be a permutation of 0, 1 and 2.
        picks.chunked(3).forEach { assertEquals(setOf(0, 1, 2), it.toSet()) }
        // Neighbouring picks are compared across refill boundaries too, so a bag never starts with
        // the variant the last one ended on.
        picks.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
    }

    @Test
    fun appLanguageFromLocale() {
        assertEquals(AppLanguage.JAPANESE, AppLanguage.from(Locale.JAPAN))
        assertEquals(AppLanguage.KOREAN, AppLanguage.from(Locale.KOREA))
        assertEquals(AppLanguage.SIMPLIFIED_CHINESE, AppLanguage.from(Locale.forLanguageTag("zh-CN")))
        // Either a Hong Kong region or the Hant script selects Traditional Chinese, while France
        // falls back to English.
        assertEquals(AppLanguage.TRADITIONAL_CHINESE, AppLanguage.from(Locale.forLanguageTag("zh-HK")))
        assertEquals(AppLanguage.TRADITIONAL_CHINESE, AppLanguage.from(Locale.forLanguageTag("zh-Hant-SG")))
        assertEquals(AppLanguage.ENGLISH, AppLanguage.from(Locale.FRANCE))
    }
}
