/*
 * Lists the 16 scenes. Each one carries title, subtitle and caption string resources plus a group,
 * and the derived getters classify a scene from that data. ambient is true for every group except
 * TOUCH. intensityLabelRes gives seven scenes their own label and sends all the others to a
 * general one.
 */
package com.garsavik.calmscape.core

import com.garsavik.calmscape.R

/**
 * Entries that pass only three resources, such as WIND or BIRDS, fall back to NATURE, so eight
 * scenes get that group by default.
 */
enum class SceneId(
    val titleRes: Int,
    val subtitleRes: Int,
    val captionRes: Int,
    val group: SceneGroup = SceneGroup.NATURE
) {
    WIND(R.string.scene_wind_title, R.string.scene_wind_subtitle, R.string.scene_wind_caption),
    RAIN(R.string.scene_rain_title, R.string.scene_rain_subtitle, R.string.scene_rain_caption),
    BUBBLES(R.string.scene_bubbles_title, R.string.scene_bubbles_subtitle, R.string.scene_bubbles_caption, SceneGroup.TOUCH),
    WATER(R.string.scene_water_title, R.string.scene_water_subtitle, R.string.scene_water_caption, SceneGroup.TOUCH),
    BIRDS(R.string.scene_birds_title, R.string.scene_birds_subtitle, R.string.scene_birds_caption),
    OCEAN(R.string.scene_ocean_title, R.string.scene_ocean_subtitle, R.string.scene_ocean_caption),
    FIRE(R.string.scene_fire_title, R.string.scene_fire_subtitle, R.string.scene_fire_caption),
    SAND(R.string.scene_sand_title, R.string.scene_sand_subtitle, R.string.scene_sand_caption, SceneGroup.TOUCH),
    CHIMES(R.string.scene_chimes_title, R.string.scene_chimes_subtitle, R.string.scene_chimes_caption),
    SNOW(R.string.scene_snow_title, R.string.scene_snow_subtitle, R.string.scene_snow_caption),
    SLIME(R.string.scene_slime_title, R.string.scene_slime_subtitle, R.string.scene_slime_caption, SceneGroup.TOUCH),
    /**
     * BREATH and TIDE_BREATH are the only RHYTHM entries. They still count as ambient, because
     * ambient excludes only TOUCH.
     */
    BREATH(R.string.scene_breath_title, R.string.scene_breath_subtitle, R.string.scene_breath_caption, SceneGroup.RHYTHM),
    HOURGLASS(R.string.scene_hourglass_title, R.string.scene_hourglass_subtitle, R.string.scene_hourglass_caption, SceneGroup.TOUCH),
    NIGHT_POND(R.string.scene_night_pond_title, R.string.scene_night_pond_subtitle, R.string.scene_night_pond_caption),
    SPINNER(R.string.scene_spinner_title, R.string.scene_spinner_subtitle, R.string.scene_spinner_caption, SceneGroup.TOUCH),
    TIDE_BREATH(R.string.scene_tide_breath_title, R.string.scene_tide_breath_subtitle, R.string.scene_tide_breath_caption, SceneGroup.RHYTHM);

    /**
     * The value is computed on each read from group, not stored. For example, SNOW (NATURE) gives
     * true, BREATH (RHYTHM) gives true and SPINNER (TOUCH) gives false.
     */
    val ambient: Boolean
        get() = group != SceneGroup.TOUCH

    /**
     * The else branch catches BIRDS, every TOUCH scene and both RHYTHM scenes, so a new entry gets
     * intensity_general unless a branch is added here.
     */
    val intensityLabelRes: Int
        get() = when (this) {
            WIND -> R.string.intensity_wind
            RAIN -> R.string.intensity_rain
            OCEAN -> R.string.intensity_ocean
            FIRE -> R.string.intensity_fire
            CHIMES -> R.string.intensity_breeze
            SNOW -> R.string.intensity_snow
            NIGHT_POND -> R.string.intensity_night
            else -> R.string.intensity_general
        }
}
