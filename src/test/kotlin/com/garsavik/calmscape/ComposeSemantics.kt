package com.garsavik.calmscape

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Compose lays out again in the draw pass, which Robolectric skips: the host asks for it, as compose ui-test does. */
@OptIn(ExperimentalComposeUiApi::class)
fun semantics(a: Activity): SemanticsNode {
    fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(a.window.decorView)!!.also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode
}

fun texts(n: SemanticsNode): List<String> =
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

/** Clicks the innermost clickable node that shows [text], then lets a few frames of app time pass. */
fun click(a: Activity, text: String) {
    fun find(n: SemanticsNode): SemanticsNode? = n.children.firstNotNullOfOrNull(::find)
        ?: n.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null && text in texts(it) }
    find(semantics(a))!!.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
