/*
 * Holds a phase, a tide level of 0..1 and the progress within that phase.
 */
package com.garsavik.calmscape.core

data class TidePhase(
    val moment: TideMoment,
    val level: Float,
    val progress: Float
)
