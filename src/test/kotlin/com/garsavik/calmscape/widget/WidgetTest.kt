/*
 * Robolectric tests of the home-screen widget, from placement through its controls to preference
 * handling. A custom shadow adds `partiallyUpdateAppWidget` so that partial `RemoteViews` updates
 * reach the hosted widget view. The test class binds ids to `CalmWidgetProvider`, runs
 * `WidgetConfigurationActivity`, and clicks views inside the rendered widget. It then polls the
 * main looper against a wall-clock deadline until the widget, `WidgetPreferences` or
 * `AmbientService`'s state reflects the action. Tests that need playback host the service first
 * and destroy it after the test.
 */
package com.garsavik.calmscape.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.garsavik.calmscape.CalmViewModel
import com.garsavik.calmscape.MainActivity
import com.garsavik.calmscape.R
import com.garsavik.calmscape.audio.AmbientService
import com.garsavik.calmscape.clearSettings
import com.garsavik.calmscape.click
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.hostAmbientService
import com.garsavik.calmscape.semantics
import com.garsavik.calmscape.texts
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast

/** The home screen merges a partial update into the widget's views; Robolectric's shadow has no such call. */
@Implements(AppWidgetManager::class)
class PartialUpdates : ShadowAppWidgetManager() {
    /**
     * Reapplies the partial views' actions onto the widget's existing view; if no view exists for
     * the id, nothing happens.
     */
    @Implementation
    fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        getViewFor(appWidgetId)?.let { views.reapply(RuntimeEnvironment.getApplication(), it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PartialUpdates::class], qualifiers = "w411dp-h891dp")
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets: PartialUpdates get() = Shadow.extract(AppWidgetManager.getInstance(app))
    /**
     * Stays null in tests that don't host the service, so `stopService` only destroys a service
     * that was started.
     */
    private var service: ServiceController<AmbientService>? = null

    @Before fun clear() = clearSettings(app)
    @After fun stopService() { service?.destroy() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Waits at most 10 seconds of real time; each round advances the looper by 50 ms and
        // sleeps 5 ms, then the check fails with the `what` message if the condition is still
        // false.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
        }
        assertTrue(what, condition())
    }

    private fun <T : View> view(id: Int, widget: Int): T = widgets.getViewFor(widget).findViewById(id)
    /**
     * The safe calls make this false until the widget has a view and a title, so it can be polled
     * before the first render.
     */
    private fun shows(widget: Int, scene: SceneId) =
        widgets.getViewFor(widget)?.findViewById<TextView>(R.id.widget_title)?.text == app.getString(scene.titleRes)
    /**
     * Returns null when the stage's first child is not a flipper, for example when it holds a
     * single still image.
     */
    private fun flipper(widget: Int): ViewFlipper? = (view<ViewGroup>(R.id.widget_stage, widget)).getChildAt(0) as? ViewFlipper
    private fun singleFrame(widget: Int) = view<ViewGroup>(R.id.widget_stage, widget).run {
        // Counts as a single frame only when the stage has exactly one child, the frame image is
        // present, and no flipper is shown.
        childCount == 1 && findViewById<ImageView>(R.id.widget_frame_image) != null && flipper(widget) == null
    }

    /**
     * JUnit creates a new test instance for each test, so ids start again at 1 in each test.
     */
    private var nextId = 1

    /** A widget the home screen has bound to the provider and asked to render, as it does on placement. */
    private fun bound() = nextId++.also {
        widgets.bindAppWidgetId(it, ComponentName(app, CalmWidgetProvider::class.java))
        CalmWidgetProvider.update(app, it)
    }

    /**
     * `setup` takes the activity through create, start and resume with the widget id in the
     * configure intent.
     */
    private fun configure(widget: Int) = Robolectric.buildActivity(WidgetConfigurationActivity::class.java,
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get()

    @Test
    fun oceanWidgetConfiguresRendersPlaysStepsTheTimerAndOpensOcean() {
        service = hostAmbientService(app)
        val widget = bound()
        val picker = configure(widget)
        val shown = texts(semantics(picker))
        // The picker lists the nature group and the ocean scene; the message shows every text on
        // screen if this fails.
        assertTrue(shown.toString(), app.getString(R.string.group_nature) in shown && app.getString(SceneId.OCEAN.titleRes) in shown)
        click(picker, app.getString(SceneId.OCEAN.titleRes))
        click(picker, app.getString(R.string.widget_save))
        // Saving returns `RESULT_OK` with the same widget id and finishes the picker, as the home
        // screen needs to accept the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(widget, shadowOf(picker).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(picker.isFinishing)
        assertEquals(SceneId.OCEAN, WidgetPreferences.scene(app, widget))

        // More than one child in the flipper means the ocean widget shows moving frames, not a
        // still.
        waitFor("OCEAN frames flip") {
            shows(widget, SceneId.OCEAN) && (flipper(widget)?.childCount ?: 0) > 1
        }
        assertEquals("▶", view<TextView>(R.id.widget_primary, widget).text)

        view<View>(R.id.widget_primary, widget).performClick()
        // Waits for both the service to play ocean and the widget button to switch from the play
        // to the pause symbol.
        waitFor("OCEAN plays and the button turns to pause") {
            AmbientService.state.value.let { it.scene == SceneId.OCEAN && it.playing } &&
                view<TextView>(R.id.widget_primary, widget).text == "Ⅱ"
        }
        assertEquals(null, AmbientService.state.value.timerEndElapsedRealtime)
        view<View>(R.id.widget_timer, widget).performClick()
        // One click on the timer control sets an end 15 minutes ahead; the check allows 1 second
        // of slack.
        waitFor("a 15 minute timer") { AmbientService.state.value.timerEndElapsedRealtime != null }
        assertEquals(15 * 60_000.0, (AmbientService.state.value.timerEndElapsedRealtime!! - SystemClock.elapsedRealtime()).toDouble(), 1_000.0)
        assertEquals(View.VISIBLE, view<View>(R.id.widget_countdown, widget).visibility)

        // Clicking the widget's root turns motion off for this widget, which leaves a single frame
        // on the stage.
        view<View>(R.id.widget_root, widget).performClick()
        waitFor("motion off shows one frame") { !WidgetPreferences.moving(app, widget) && singleFrame(widget) }

        view<View>(R.id.widget_expand, widget).performClick()
        // The expand button starts an activity; launching `MainActivity` with that intent opens
        // the ocean scene.
        val open = shadowOf(app).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        waitFor("MainActivity on OCEAN") { ViewModelProvider(main)[CalmViewModel::class.java].scene.value == SceneId.OCEAN }
    }

    @Test
    fun stillScenesShowOneFrameAndOpenTheAppFromTheSurface() {
        val widget = bound()
        // Saves sand without the service hosted, and the update re-renders the widget with that
        // scene.
        WidgetPreferences.save(app, widget, SceneId.SAND)
        CalmWidgetProvider.update(app, widget)
        waitFor("SAND renders") { shows(widget, SceneId.SAND) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // sampling ends
        assertTrue("one still", singleFrame(widget))
        // For this still scene, both the play control and the timer control are hidden.
        assertEquals(View.GONE, view<View>(R.id.widget_primary, widget).visibility)
        assertEquals(View.GONE, view<View>(R.id.widget_timer, widget).visibility)
        view<View>(R.id.widget_root, widget).performClick()
        // With these controls hidden, clicking the root starts an activity with the `OPEN_SCENE`
        // action.
        assertEquals(CalmWidgetProvider.OPEN_SCENE, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun pinSavesTheSceneForTheNewWidgetOrAsksToAddItByHand() {
        service = hostAmbientService(app)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("home ready") { ViewModelProvider(home)[CalmViewModel::class.java].ready.value }
        // Finds the first node in depth-first order that offers a scroll action; it is used to
        // scroll the home screen down.
        fun scroller(n: SemanticsNode): SemanticsNode? =
            n.takeIf { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: n.children.firstNotNullOfOrNull(::scroller)
        waitFor("home's add button") {
            // Each poll scrolls 2000 more until the add button's text appears, and `!!` fails the
            // test if nothing on the screen scrolls.
            scroller(semantics(home))!!.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 2000f)
            app.getString(R.string.widget_add) in texts(semantics(home))
        }

        // With pinning unsupported, the configuration activity's add button shows the
        // add-it-manually toast and stays open.
        widgets.setRequestPinAppWidgetSupported(false)
        click(home, app.getString(R.string.widget_add))
        val refused = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        click(refused, app.getString(R.string.widget_add))
        assertEquals(app.getString(R.string.widget_add_manually), ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)

        // With pinning supported, choosing birds and adding finishes the picker and leaves exactly
        // one widget id bound to the provider.
        widgets.setRequestPinAppWidgetSupported(true)
        click(home, app.getString(R.string.widget_add))
        val picker = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        click(picker, app.getString(SceneId.BIRDS.titleRes))
        click(picker, app.getString(R.string.widget_add))
        assertTrue(picker.isFinishing)
        val pinned = CalmWidgetProvider.ids(app).single()
        // The scene is saved for the new id only after a later callback, so the test polls for it.
        waitFor("the callback saves BIRDS") { WidgetPreferences.scene(app, pinned) == SceneId.BIRDS }
    }

    @Test
    fun pickerRefusesForeignIdsAndBackingOutCancels() {
        // Id 4242 was never bound to this provider, so the picker cancels and finishes at once.
        val foreign = configure(4242)
        assertTrue(foreign.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(foreign).resultCode)

        val widget = bound()
        val picker = configure(widget)
        click(picker, app.getString(android.R.string.cancel))
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        // Cancelling saves nothing, and an unsaved widget reads back as rain.
        assertEquals(SceneId.RAIN, WidgetPreferences.scene(app, widget))
    }

    @Test
    fun controlsWithoutTheServiceShowTheError() {
        // Makes binding to the service fail, so the widget's play action can only report an error.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, AmbientService::class.java))
        val widget = bound()
        waitFor("RAIN renders") { shows(widget, SceneId.RAIN) }
        view<View>(R.id.widget_primary, widget).performClick()
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.widget_action_error) }
    }

    @Test
    fun restoreMovesAndDeleteDropsTheWidgetsPreferences() {
        val provider = CalmWidgetProvider()
        WidgetPreferences.save(app, 7, SceneId.BIRDS)
        // Motion reads as on by default, so this toggle stores motion off for id 7.
        WidgetPreferences.toggleMotion(app, 7)
        val restored = bound()
        // Restoring moves both the scene and the motion setting from old id 7 to the new id, and
        // id 7 falls back to the defaults.
        provider.onRestored(app, intArrayOf(7), intArrayOf(restored))
        assertEquals(SceneId.BIRDS, WidgetPreferences.scene(app, restored))
        assertFalse(WidgetPreferences.moving(app, restored))
        assertEquals(SceneId.RAIN, WidgetPreferences.scene(app, 7))
        // Deleting drops the preferences, so the id reads back as rain with motion on.
        provider.onDeleted(app, intArrayOf(restored))
        assertEquals(SceneId.RAIN, WidgetPreferences.scene(app, restored))
        assertTrue(WidgetPreferences.moving(app, restored))
    }
}
