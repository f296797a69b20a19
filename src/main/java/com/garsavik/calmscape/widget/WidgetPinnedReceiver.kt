/*
 * Saves the scene chosen for a newly pinned widget and redraws it, but ignores ids the provider
 * does not list.
 */
package com.garsavik.calmscape.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garsavik.calmscape.core.SceneId

class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id !in CalmWidgetProvider.ids(context)) return
        // An absent or unknown scene name ends the broadcast without saving anything.
        val scene = SceneId.entries.firstOrNull { it.name == intent.getStringExtra(CalmWidgetProvider.EXTRA_SCENE) } ?: return
        WidgetPreferences.save(context, id, scene)
        CalmWidgetProvider.update(context, id)
    }
}
