package com.garsavik.calmscape.graphics

/**
 * Four opaque colours; onDraw clamps the index to 0..3.
 */
val birdPalettes = intArrayOf(0xFF8C9F72.toInt(), 0xFFB5A271.toInt(), 0xFF8EA9AF.toInt(), 0xFFA79BAF.toInt())
