package com.garsavik.calmscape.core

/**
 * Holds settings per scene, by default defaultSettings for every SceneId, plus a power-save flag.
 */
data class Preferences(
    val scenes: Map<SceneId, SceneSettings> = SceneId.entries.associateWith(::defaultSettings),
    val powerSave: Boolean = false,
)
