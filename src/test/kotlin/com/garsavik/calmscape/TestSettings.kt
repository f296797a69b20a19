package com.garsavik.calmscape

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.garsavik.calmscape.data.SettingsRepository
import kotlinx.coroutines.runBlocking

/**
 * The repository's own DataStore. It is a process-wide singleton that outlives each Robolectric
 * test, so tests that depend on stored settings clear it first.
 */
@Suppress("UNCHECKED_CAST")
fun settingsStore(context: Context): DataStore<Preferences> =
    SettingsRepository::class.java.getDeclaredField("store").apply { isAccessible = true }
        .get(SettingsRepository(context)) as DataStore<Preferences>

fun clearSettings(context: Context) {
    runBlocking { settingsStore(context).edit { it.clear() } }
}
