/*
 * Lists the five states a bird's action can be in.
 */
package com.garsavik.calmscape.core

enum class BirdAction { ARRIVING, PERCHED, HOPPING, DEPARTING, AWAY }
