package com.garsavik.calmscape

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.ui.CalmRoot
import com.garsavik.calmscape.widget.CalmWidgetProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Home, scenes and settings; the widget opens it on its scene. */
class MainActivity : ComponentActivity() {
    private val model: CalmViewModel by viewModels()

    /**
     * Below API 33 the saved app language is applied by wrapping the context. From 33 on, the
     * platform applies the per-app language itself.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            if (Build.VERSION.SDK_INT < 33) newBase.wrapWithSavedLanguage() else newBase,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity keeps what the user did since; only a fresh start follows the intent.
        if (savedInstanceState == null) open(intent)
        setContent { CalmRoot(model) }
    }

    /** The widget starts this activity with SINGLE_TOP | CLEAR_TOP, so a running one gets the intent here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    private fun open(intent: Intent) {
        if (intent.action != CalmWidgetProvider.OPEN_SCENE) return
        // An unknown scene name opens nothing.
        val scene = SceneId.entries.firstOrNull { it.name == intent.getStringExtra(CalmWidgetProvider.EXTRA_SCENE) } ?: return
        // Wait for the stored settings, so the sound starts with the scene's own.
        lifecycleScope.launch { model.ready.first { it }; model.choose(scene) }
    }
}
