package com.garsavik.calmscape

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garsavik.calmscape.widget.CalmWidgetProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test (surefire's default includes skip this name):
 *   mvn -q test -Dtest=Launch                 starts MainActivity from the launcher intent
 *   mvn -q test -Dtest=Launch -Dscene=OCEAN   starts it from the intent the widget sends
 * Robolectric hosts the app: the main looper runs a few seconds of app time while the window is
 * drawn like a display would, then the texts on screen are printed and the window is saved as
 * target/screens/launch-<scene or home>.png. Native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        hostAmbientService(app)
        val scene = System.getProperty("scene")?.takeIf { it.isNotBlank() }
        val intent = if (scene == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        } else {
            Intent(app, MainActivity::class.java).setAction(CalmWidgetProvider.OPEN_SCENE)
                .putExtra(CalmWidgetProvider.EXTRA_SCENE, scene)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val decor = activity.window.decorView
        var frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // About three seconds of app time in 50 ms frames; other threads (DataStore, media) get real time too.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            frame = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(frame))
        }
        composeRoot(decor)?.let { root -> texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach { println(it) } }
        val file = File("target/screens/launch-${scene?.lowercase() ?: "home"}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window saved as $file")
    }

    private fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
}
