/*
 * Holds a log's birth time, start position and slot index.
 */
package com.garsavik.calmscape.core

data class HearthLog(val born: Float, val startX: Float, val startY: Float, val slot: Int)
