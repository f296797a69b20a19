/*
 * Pairs an expansion amount with whether the breath is currently inhaling.
 */
package com.garsavik.calmscape.core

data class BreathPhase(val expansion: Float, val inhaling: Boolean)
