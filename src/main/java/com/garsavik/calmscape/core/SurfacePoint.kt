package com.garsavik.calmscape.core

/** A point on a drawn surface, in view pixels. */
data class SurfacePoint(val x: Float, val y: Float)
