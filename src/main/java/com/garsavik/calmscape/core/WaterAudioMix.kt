/*
 * Gentle and active layer gains from the spinner and sand mixers.
 */
package com.garsavik.calmscape.core

data class WaterAudioMix(val gentle: Float, val active: Float)
