/*
 * Keeps each widget's scene and motion settings in one private preferences file, under keys that
 * join scene_ or moving_ with the widget id. Restore moves these settings from old ids to new ids
 * by position.
 */
package com.garsavik.calmscape.widget

import android.content.Context
import com.garsavik.calmscape.core.SceneId

object WidgetPreferences {
    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("desktop_widgets", Context.MODE_PRIVATE)

    fun scene(context: Context, id: Int): SceneId {
        val stored = prefs(context).getString("scene_$id", null)
        // A missing or unrecognised name falls back to RAIN.
        return SceneId.entries.firstOrNull { it.name == stored } ?: SceneId.RAIN
    }

    fun save(context: Context, id: Int, scene: SceneId) {
        prefs(context).edit().putString("scene_$id", scene.name).apply()
    }

    /**
     * Motion is on until a widget toggles it.
     */
    fun moving(context: Context, id: Int): Boolean = prefs(context).getBoolean("moving_$id", true)

    fun toggleMotion(context: Context, id: Int) {
        prefs(context).edit().putBoolean("moving_$id", !moving(context, id)).apply()
    }

    fun delete(context: Context, ids: IntArray) {
        prefs(context).edit().apply { ids.forEach { remove("scene_$it"); remove("moving_$it") } }.apply()
    }

    fun restore(context: Context, oldIds: IntArray, newIds: IntArray) {
        // Values are read before the old keys are deleted, so an id found in both arrays keeps its
        // settings.
        val scenes = oldIds.map { scene(context, it) }
        val motions = oldIds.map { moving(context, it) }
        delete(context, oldIds)
        newIds.forEachIndexed { index, id ->
            scenes.getOrNull(index)?.let {
                save(context, id, it)
                prefs(context).edit().putBoolean("moving_$id", motions[index]).apply()
            }
        }
    }
}
