/*
 * Robolectric tests that drive MainActivity the way a user would, through its Compose semantics
 * tree. Each test calls launch(), which hosts AmbientService, builds and sets up the activity, and
 * waits until the CalmViewModel reports ready. Clicks and screen texts come from the shared
 * click/semantics/texts helpers. State is checked through the activity's own view model and
 * AmbientService.state, and waitFor advances main-looper time until asynchronous work settles.
 * Every test must call launch() exactly once, because stopService destroys the service that
 * launch() stored in the lateinit field.
 */
package com.garsavik.calmscape

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.garsavik.calmscape.audio.AmbientService
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.graphics.TideBreathView
import com.garsavik.calmscape.widget.CalmWidgetProvider
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Runs the main looper (app time) while other threads work, until the condition holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The limit is 10 s of wall-clock time. Each pass advances 50 ms of app time and then
        // sleeps 5 ms, so DataStore and media threads can make progress between passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
        }
        // The condition is checked once more after the loop, so a wait that ends on the deadline
        // fails with the label what.
        assertTrue(what, condition())
    }

    /** A few frames of app time: recomposition, layout and the lazy grid's new items. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * ViewModelProvider on the activity returns the instance already in its ViewModelStore, so the
     * test reads the same model the UI uses.
     */
    private fun model(a: Activity) = ViewModelProvider(a as MainActivity)[CalmViewModel::class.java]

    private lateinit var service: ServiceController<AmbientService>

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        // The service is registered for binding before setup() runs the activity's lifecycle, so a
        // bind made during onCreate or onStart finds it.
        service = hostAmbientService(app)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .also { c -> waitFor("ready") { model(c.get()).ready.value } }
    }

    @After fun stopService() = service.destroy().let { }

    private fun texts(a: Activity) = texts(semantics(a))

    /**
     * Walks the view tree depth-first and collects v itself and every descendant that is an
     * instance of type.
     */
    private fun <T : View> views(v: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * Builds the same action, extra and flags that the widget sends; name is matched against
     * SceneId names.
     */
    private fun widgetOpen(name: String) = Intent(app, MainActivity::class.java).setAction(CalmWidgetProvider.OPEN_SCENE)
        .putExtra(CalmWidgetProvider.EXTRA_SCENE, name).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    @Test
    fun homeShowsScenesFiltersAndOpensOne() {
        val a = launch().get()
        val home = texts(a)
        // count_items with 16 is the count the All filter shows on launch.
        listOf(str(R.string.app_name_spaced), str(R.string.home_headline), str(R.string.home_motto), str(R.string.all),
            str(R.string.group_nature), str(R.string.count_items, 16), str(SceneId.WIND.titleRes), str(SceneId.RAIN.captionRes),
            str(R.string.enter_scene), str(R.string.no_scene_selected), str(R.string.settings),
        ).forEach { assertTrue("$it in $home", it in home) }

        // Filtering to the rhythm group should leave two items, TIDE_BREATH among them and WIND
        // gone.
        click(a, str(R.string.group_rhythm))
        val rhythm = texts(a)
        assertTrue(rhythm.toString(), str(R.string.count_items, 2) in rhythm && str(SceneId.TIDE_BREATH.titleRes) in rhythm)
        assertFalse(str(SceneId.WIND.titleRes) in rhythm)

        // Tapping a card selects its scene in the model and replaces the home screen.
        click(a, str(SceneId.TIDE_BREATH.titleRes))
        assertEquals(SceneId.TIDE_BREATH, model(a).scene.value)
        assertFalse("home gives way to the scene", str(R.string.home_headline) in texts(a))
    }

    @Test
    fun widgetIntentOpensItsSceneOnCreateAndOnNewIntent() {
        // This covers the onCreate path; newIntent below covers the single-top path.
        val c = launch(widgetOpen("OCEAN"))
        assertEquals(SceneId.OCEAN, model(c.get()).scene.value)
        c.newIntent(widgetOpen("SAND"))
        waitFor("SAND opened") { model(c.get()).scene.value == SceneId.SAND }
        c.newIntent(widgetOpen("NO_SUCH_SCENE"))
        // An unknown scene name must be ignored, so after the looper drains the scene is still
        // SAND.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SceneId.SAND, model(c.get()).scene.value)
    }

    @Test
    fun miniPlayerTogglesAndStopsTheService() {
        val a = launch().get()
        click(a, str(SceneId.RAIN.titleRes))
        // After selecting RAIN, the test goes back home, where the mini player shows the
        // now-playing label.
        model(a).home()
        val rain = str(SceneId.RAIN.titleRes)
        // The labels are format strings that take the scene title, so rain is passed in.
        fun shows(label: Int) = str(label, rain) in texts(a)
        waitFor("RAIN playing") { AmbientService.state.value.scene == SceneId.RAIN && AmbientService.state.value.playing && shows(R.string.ambient_now_playing) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the selection's fade-in ends

        click(a, str(R.string.ambient_toggle))
        waitFor("paused") { !AmbientService.state.value.playing && shows(R.string.ambient_now_paused) }
        click(a, str(R.string.ambient_toggle))
        waitFor("resumed") { AmbientService.state.value.playing && shows(R.string.ambient_now_playing) }
        click(a, str(R.string.ambient_stop))
        waitFor("stopped") { AmbientService.state.value.scene == null && str(R.string.no_scene_selected) in texts(a) }
    }

    @Test
    fun settingsPowerSaveReachesPreviewsAndCreditsOpenAndClose() {
        val a = launch().get()
        click(a, str(R.string.settings))
        val settings = texts(a)
        listOf(R.string.settings_title, R.string.power_save_desc, R.string.language_title, R.string.language_korean,
            R.string.about_title, R.string.offline_notice).forEach { assertTrue(str(it) in settings) }
        assertFalse(str(R.string.credits_full) in settings)
        click(a, str(R.string.credits_show))
        assertTrue(texts(a).containsAll(listOf(R.string.credits_full, R.string.credits_frog, R.string.credits_pond,
            R.string.credits_tide, R.string.credits_hide).map { str(it) }))
        click(a, str(R.string.credits_hide))
        assertFalse(str(R.string.credits_full) in texts(a))

        // on is the opposite of the stored value, so the test flips whatever state it starts from.
        val on = !model(a).preferences.value.powerSave
        click(a, str(R.string.power_save))
        waitFor("power save stored") { model(a).preferences.value.powerSave == on }
        // Back leaves settings for the home grid, where the previews live.
        a.onBackPressedDispatcher.onBackPressed()
        frames()
        click(a, str(R.string.group_rhythm))
        semantics(a) // lays out the filtered grid, which makes its previews
        val previews = views(a.window.decorView, TideBreathView::class.java)
        // Every tide preview must carry the flipped powerSave value.
        assertTrue(previews.isNotEmpty() && previews.all { it.powerSave == on })
    }

    @Test
    fun japaneseShowsTheHomeInJapanese() {
        val c = launch()
        val english = str(R.string.home_headline)
        click(c.get(), str(R.string.settings))
        click(c.get(), str(R.string.language_japanese))
        // The language choice is stored right away, before any configuration change.
        assertEquals(AppLanguage.JAPANESE, c.get().selectedAppLanguage())
        // From API 33 the platform, here the host, hands the activity the per-app language.
        val locales = c.get().getSystemService(LocaleManager::class.java).applicationLocales
        // (Robolectric's configuration-change path leaves the recreated window unshown: visible() shows it.)
        c.configurationChange(Configuration(c.get().resources.configuration).apply { setLocales(locales) }).visible()
        frames()
        c.get().onBackPressedDispatcher.onBackPressed()
        frames()
        // Japanese resources come from a separate configuration context, so the expected strings
        // do not depend on the activity's locale.
        val ja = app.createConfigurationContext(Configuration().apply { setLocale(Locale.JAPANESE) }).resources
        val home = texts(c.get())
        assertTrue(home.toString(), ja.getString(R.string.home_headline) in home && ja.getString(R.string.home_motto) in home)
        // The English headline must be gone, which shows the home screen was really re-rendered.
        assertFalse(english in home)
    }
}
