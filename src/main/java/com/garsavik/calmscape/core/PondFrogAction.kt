package com.garsavik.calmscape.core

/**
 * Lists the three values a frog's action field can hold.
 */
internal enum class PondFrogAction { REST, SWIM, HOP }
