/*
 * Lets the user choose a scene for a home-screen widget, in one of two modes decided in onCreate:
 * configuring an existing widget id handed over by the launcher, or asking the launcher to pin a
 * new widget after open() starts the activity with ACTION_PIN and no id. The starting selection
 * comes from the intent's scene extra in pin mode, or from WidgetPreferences for an existing
 * widget. A Compose screen shows a live preview and a grouped radio list, and the chosen scene is
 * passed to save. In configuration mode save stores the scene, refreshes the widget and returns
 * RESULT_OK. In pin mode it hands the launcher a broadcast callback to WidgetPinnedReceiver that
 * carries the scene name.
 */
package com.garsavik.calmscape.widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.saveable.rememberSaveable
import com.garsavik.calmscape.R
import com.garsavik.calmscape.core.Preferences
import com.garsavik.calmscape.core.SceneGroup
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.data.SettingsRepository
import com.garsavik.calmscape.graphics.ScenePreview
import com.garsavik.calmscape.wrapWithSavedLanguage
import java.util.UUID
import kotlinx.coroutines.flow.first

/** Widget scene picker used for manual placement and direct pin requests. */
class WidgetConfigurationActivity : ComponentActivity() {
    /**
     * Below API 33 the base context is wrapped with the saved language before it is attached. From
     * 33 upward, newBase is passed on unchanged.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            if (Build.VERSION.SDK_INT < 33) newBase.wrapWithSavedLanguage() else newBase,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result is set to cancelled before anything else, so every exit except a successful
        // configuration save reports cancellation to the host. That covers the early finish, back,
        // and the cancel button.
        setResult(Activity.RESULT_CANCELED)
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Pin mode needs both the ACTION_PIN action and no widget id. An intent that carries a
        // real id is treated as configuration even if its action is ACTION_PIN.
        val pin = intent.action == ACTION_PIN && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID
        // In configuration mode the id must be among those CalmWidgetProvider.ids returns. For
        // example, a plain launch with no id gives INVALID_APPWIDGET_ID, which fails this check,
        // so the activity closes still cancelled.
        if (!pin && appWidgetId !in CalmWidgetProvider.ids(this)) {
            finish()
            return
        }
        val fixed = if (pin) {
            // The extra is matched against enum names. A missing, null or unknown name falls back
            // to RAIN, so open(context, null) starts with RAIN selected.
            SceneId.entries.firstOrNull { it.name == intent.getStringExtra(CalmWidgetProvider.EXTRA_SCENE) } ?: SceneId.RAIN
        } else {
            WidgetPreferences.scene(this, appWidgetId)
        }
        enableEdgeToEdge()
        setContent {
            // The UI first renders with default Preferences() and switches once the repository's
            // first emission arrives. The preview key below then changes and the preview is
            // rebuilt with the stored settings.
            val preferences by produceState(Preferences()) { value = SettingsRepository(this@WidgetConfigurationActivity).preferences.first() }
            // The selection is kept as a name string so rememberSaveable can restore it after
            // recreation. Every value written here comes from a SceneId entry's name, so valueOf
            // on the next line always finds a match.
            var selectedName by rememberSaveable { mutableStateOf(fixed.name) }
            val selected = SceneId.valueOf(selectedName)
            MaterialTheme(colorScheme = lightColorScheme(
                primary = Color(0xFF638471), background = Color(0xFFF5F2EB), onBackground = Color(0xFF354D40),
                surface = Color(0xFFF5F2EB), onSurface = Color(0xFF354D40))) {
                Column(Modifier.fillMaxSize().background(Color(0xFFF5F2EB)).safeDrawingPadding().padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Spacer(Modifier.height(24.dp))
                    Text(stringResource(R.string.widget_configure), fontSize = 26.sp)
                    Text(stringResource(R.string.widget_description), Modifier.padding(top = 12.dp, bottom = 16.dp),
                        color = Color(0xFF727F72), fontSize = 14.sp)
                    Text(stringResource(R.string.widget_motion_hint), color = Color(0xFF727F72), fontSize = 12.sp)
                    // weight(1f) lets the list take only the height left over, keeping the save
                    // and cancel buttons visible at the bottom.
                    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
                        item {
                            // Recreate the preview view whenever the scene or its settings change
                            key(selected, preferences.scenes.getValue(selected)) {
                                AndroidView(
                                    factory = { context -> ScenePreview.create(context, selected, preferences.scenes.getValue(selected)) },
                                    modifier = Modifier.fillMaxWidth().height(180.dp).padding(vertical = 12.dp)
                                        .clip(RoundedCornerShape(24.dp)).background(Color(0xFFF5F2EB)),
                                )
                            }
                        }
                        // Each group contributes one header item followed by its scenes, in enum
                        // order. A group with no scenes still gets its header.
                        SceneGroup.entries.forEach { group ->
                            item {
                                Text(
                                    stringResource(group.labelRes),
                                    Modifier.padding(top = 16.dp, bottom = 8.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // Rows are keyed by scene name, so changing the selection recomposes
                            // the existing rows instead of replacing them.
                            items(SceneId.entries.filter { it.group == group }, key = { it.name }) { scene ->
                                Row(
                                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                        .background(
                                            if (selected == scene) Color(0xFFE4EADD) else Color(0xFFEFEEE6),
                                            RoundedCornerShape(18.dp),
                                        )
                                        .clickable { selectedName = scene.name }
                                        .padding(12.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The radio button and the whole row both write the same
                                    // state, so tapping either selects the scene.
                                    RadioButton(selected == scene, onClick = { selectedName = scene.name })
                                    Column(Modifier.weight(1f).padding(start = 8.dp, top = 5.dp)) {
                                        Text(stringResource(scene.titleRes))
                                        // Ambient scenes show the audio hint, and every other
                                        // scene shows the touch hint.
                                        Text(
                                            stringResource(if (scene.ambient) R.string.widget_audio_hint else R.string.widget_touch_hint),
                                            color = Color(0xFF727F72),
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The lambda reads the current selection at click time, so save receives
                    // whatever is selected when the button is pressed.
                    Button(
                        onClick = { save(appWidgetId, selected, pin) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    ) {
                        Text(stringResource(if (pin) R.string.widget_add else R.string.widget_save))
                    }
                    // Cancelling only finishes the activity, which leaves the RESULT_CANCELED set
                    // in onCreate.
                    TextButton(onClick = ::finish, modifier = Modifier.fillMaxWidth(), content = WidgetConfigurationLabels.cancel)
                }
            }
        }
    }

    /**
     * Pin mode never sets a result and only leaves the activity once the launcher accepts the
     * request. Configuration mode persists the choice and reports success to the host.
     */
    private fun save(appWidgetId: Int, scene: SceneId, pin: Boolean) {
        if (pin) {
            val manager = AppWidgetManager.getInstance(this)
            // If the launcher cannot pin widgets, a toast asks the user to add one manually and
            // the picker stays open.
            if (!manager.isRequestPinAppWidgetSupported) {
                Toast.makeText(this, R.string.widget_add_manually, Toast.LENGTH_LONG).show()
                return
            }
            val callback = Intent(this, WidgetPinnedReceiver::class.java).apply {
                // PendingIntent matching ignores extras but compares the data URI. A fresh random
                // path keeps each request from matching an earlier PendingIntent that was created
                // with the same request code 0. Otherwise that older intent could be reused with
                // its old scene extra.
                data = Uri.parse("calmscape://widget/pin/${UUID.randomUUID()}")
                putExtra(CalmWidgetProvider.EXTRA_SCENE, scene.name)
            }
            // Mutable so the launcher can add the new widget id to the callback
            val pending = PendingIntent.getBroadcast(
                this,
                0,
                callback,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE,
            )
            // Null is passed for the extras bundle, so no custom preview is supplied with the
            // request.
            val requested = manager.requestPinAppWidget(
                ComponentName(this, CalmWidgetProvider::class.java),
                null,
                pending,
            )
            // The activity closes only when the launcher accepts the request. On refusal the user
            // sees the manual-add toast and can try again.
            if (requested) finish() else Toast.makeText(this, R.string.widget_add_manually, Toast.LENGTH_LONG).show()
            return
        }
        // The preference is written before the widget is redrawn, and only then is the result set
        // and the activity finished.
        WidgetPreferences.save(this, appWidgetId, scene)
        CalmWidgetProvider.update(this, appWidgetId)
        // The result intent carries the configured widget id back to the host together with
        // RESULT_OK.
        setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    companion object {
        const val ACTION_PIN = "com.garsavik.calmscape.widget.ADD"

        /**
         * No widget id is added, so onCreate takes the pin path. A null scene is put as a null
         * extra and ends up as RAIN.
         */
        fun open(context: Context, scene: SceneId?) {
            context.startActivity(
                Intent(context, WidgetConfigurationActivity::class.java)
                    .setAction(ACTION_PIN)
                    .putExtra(CalmWidgetProvider.EXTRA_SCENE, scene?.name),
            )
        }
    }
}
