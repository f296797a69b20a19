/*
 * Compose tests of `MainActivity`'s scene screen under Robolectric, driven through the activity's
 * `CalmViewModel`. A rule chain clears settings and hosts `AmbientService` before the activity is
 * launched, and tears the service down after the activity's rule ends. Helpers look up the view
 * model, flatten the window's view tree to find the Android views a scene embeds, and advance the
 * main looper in steps until a condition holds. Each test opens a scene, clicks on-screen
 * controls, and then checks the model, the embedded view, the stored preferences or the service's
 * published state.
 */
package com.garsavik.calmscape.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.garsavik.calmscape.CalmViewModel
import com.garsavik.calmscape.MainActivity
import com.garsavik.calmscape.R
import com.garsavik.calmscape.audio.AmbientService
import com.garsavik.calmscape.clearSettings
import com.garsavik.calmscape.hostAmbientService
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.data.SettingsRepository
import com.garsavik.calmscape.graphics.HourglassView
import com.garsavik.calmscape.graphics.SandView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SceneScreenTest {
    /** The ambient service bound before MainActivity's view model connects to it, as the demo's MediaControllerTest binds it. */
    private val service = object : ExternalResource() {
        // Set in `before` and destroyed in `after`, so every test gets a freshly hosted service.
        lateinit var controller: ServiceController<AmbientService>
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            // Clearing settings before the service starts means both the service and the activity
            // read default preferences.
            clearSettings(app)
            controller = hostAmbientService(app)
        }
        override fun after() { controller.destroy() }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Because `service` is the outer rule, its `before` runs ahead of the activity's launch and
     * its `after` runs once the activity's rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    /**
     * Each access asks the provider again; while the activity lives, this returns the same
     * activity-scoped instance.
     */
    private val model get() = ViewModelProvider(compose.activity)[CalmViewModel::class.java]
    /**
     * Spreads the format arguments into `getString`, as in `text(R.string.timer_minutes, 30)`.
     */
    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Lists the view and all of its descendants depth-first, which lets tests find the
     * `HourglassView` or `SandView` hosted inside the Compose screen.
     */
    private fun views(view: View = compose.activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Lets app time pass (the service publishes after its fades) until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Makes at most 100 attempts, each advancing the looper by 100 ms and sleeping 10 ms of
        // real time, so about 10 seconds of app time in all.
        repeat(100) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        // If the condition never became true, this final check fails the test.
        assertTrue(done())
    }

    /** Opens [scene] as a home card does and passes the scene's opening word. */
    private fun open(scene: SceneId) {
        // Waits for the model to be ready so that `choose` does not run before the model can take
        // it.
        until { model.ready.value }
        // `choose` is called on the UI thread, where the model expects its changes.
        compose.runOnUiThread { model.choose(scene) }
        compose.onNodeWithText(text(R.string.enter_moment)).performClick()
    }

    @Test
    fun sceneOpensFromHomeAndBackOrItsButtonGoesHome() {
        // Here the home card's title is clicked directly instead of going through `open`.
        until { model.ready.value }
        compose.onNodeWithText(text(SceneId.WIND.titleRes)).performClick()
        assertEquals(SceneId.WIND, model.scene.value)
        compose.onNodeWithContentDescription(text(R.string.access_back_home)).assertExists()
        // System back is sent through the dispatcher on the UI thread, and `waitForIdle` below
        // lets the screen recompose before the model is read.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertNull(model.scene.value)
        compose.onNodeWithText(text(SceneId.WIND.titleRes)).performClick()
        // The on-screen back button clears the scene as well, and its absence afterwards shows
        // that home is displayed again.
        compose.onNodeWithContentDescription(text(R.string.access_back_home)).performClick()
        assertNull(model.scene.value)
        compose.onNodeWithContentDescription(text(R.string.access_back_home)).assertDoesNotExist()
    }

    @Test
    fun hourglassActionsReachTheView() {
        open(SceneId.HOURGLASS)
        // `single` fails if the scene embeds no `HourglassView` or more than one.
        val hourglass = views().filterIsInstance<HourglassView>().single()
        assertTrue(hourglass.active)
        compose.onNodeWithText(text(R.string.flip_hourglass)).performClick()
        // The flip is checked on the view's own sand state, which shows that the button reached
        // the view and not just the model.
        assertTrue(hourglass.sand.flipping)
        // The view reports the pause back, and the button turns to resume.
        compose.onNodeWithText(text(R.string.pause_sand)).performClick()
        assertTrue(hourglass.sand.paused)
        compose.onNodeWithText(text(R.string.resume_sand)).performClick()
        assertFalse(hourglass.sand.paused)
        // After resuming, the button's label turns back to pause.
        compose.onNodeWithText(text(R.string.pause_sand)).assertExists()
        // Hidden controls leave only the way to show them again.
        compose.onNodeWithText(text(R.string.hide_controls)).performClick()
        compose.onNodeWithText(text(R.string.flip_hourglass)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.show_controls)).performClick()
        compose.onNodeWithText(text(R.string.flip_hourglass)).assertExists()
    }

    @Test
    fun sandToolIsStoredAndReachesTheView() {
        open(SceneId.SAND)
        compose.onNodeWithText(text(R.string.settings)).performClick()
        // The settings list can run past the screen's height, so the row is scrolled into view
        // before it is clicked.
        compose.onNodeWithText(text(R.string.tool_fine_rake)).performScrollTo().performClick()
        // DataStore runs an update's change on the caller's (main) thread: let it run, then read the store.
        until { model.preferences.value.scenes.getValue(SceneId.SAND).tool == 1 }
        // A fresh repository is read here, which proves that the value was persisted and is not
        // only held in the model.
        assertEquals(1, runBlocking { SettingsRepository(compose.activity).preferences.first() }.scenes.getValue(SceneId.SAND).tool)
        // Lets the new settings reach the embedded `SandView` before its field is read.
        compose.waitForIdle()
        assertEquals(1, views().filterIsInstance<SandView>().single().settings.tool)
        // A scene shows only the settings its view reads: sand has no intensity nor timer.
        compose.onNodeWithText(text(R.string.sparse)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.timer_title)).assertDoesNotExist()
    }

    @Test
    fun sleepTimerReachesTheServiceAndShowsItsRemainingTime() {
        open(SceneId.RAIN)
        // Waits until the service reports the rain scene, so that the timer applies to a running
        // scene.
        until { AmbientService.state.value.scene == SceneId.RAIN }
        compose.onNodeWithText(text(R.string.settings)).performClick()
        // The timer sits at the end of the settings, its choices in a row of their own.
        compose.onNodeWithText(text(R.string.timer_forever)).performScrollTo()
        // The label is formatted with 30, which picks the 30-minute choice.
        compose.onNodeWithText(text(R.string.timer_minutes, 30)).performScrollTo().performClick()
        until { AmbientService.state.value.timerEndElapsedRealtime != null }
        // The range 1740 to 1800 seconds allows for app time that passed while `until` advanced
        // the looper.
        assertTrue(AmbientService.state.value.remainingSeconds!! in 29 * 60..30 * 60)
        // Once a timer is set, the forever choice is no longer shown.
        compose.onNodeWithText(text(R.string.timer_forever)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.timer_off)).performScrollTo().performClick()
        // Turning the timer off clears the remaining time, and the forever choice appears again.
        until { AmbientService.state.value.remainingSeconds == null }
        compose.onNodeWithText(text(R.string.timer_forever)).assertExists()
    }
}
