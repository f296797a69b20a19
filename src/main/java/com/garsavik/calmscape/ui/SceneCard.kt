package com.garsavik.calmscape.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.garsavik.calmscape.R
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.graphics.ScenePreview

/** A scene in the home grid: its live preview, title, subtitle and caption; a tap opens it. */
@Composable
fun SceneCard(id: SceneId, settings: SceneSettings, foreground: Boolean, powerSave: Boolean, modifier: Modifier, onClick: () -> Unit) {
    CardBody(id, settings, foreground, powerSave, 120.dp, 2, modifier, onClick)
}

/** The card a scene gets when it is the only one shown: full width, with a taller preview. */
@Composable
fun WideSceneCard(id: SceneId, settings: SceneSettings, foreground: Boolean, powerSave: Boolean, onClick: () -> Unit) {
    CardBody(id, settings, foreground, powerSave, 240.dp, Int.MAX_VALUE, Modifier.fillMaxWidth(), onClick)
}

@Composable
private fun CardBody(
    id: SceneId, settings: SceneSettings, foreground: Boolean, powerSave: Boolean,
    previewHeight: Dp, captionLines: Int, modifier: Modifier, onClick: () -> Unit,
) {
    Column(modifier.clip(RoundedCornerShape(24.dp)).background(Leaf).clickable(onClick = onClick).padding(10.dp)) {
        // A new preview whenever the scene's settings change, as the widget picker does it.
        key(id, settings) {
            AndroidView(
                factory = { ScenePreview.create(it, id, settings) },
                modifier = Modifier.fillMaxWidth().height(previewHeight).clip(RoundedCornerShape(18.dp)).background(Paper),
                // The preview only runs while the app is on screen.
                update = { it.setScenePowerSave(powerSave); it.setSceneActive(foreground) },
            )
        }
        Text(stringResource(id.titleRes), Modifier.padding(top = 10.dp), fontSize = 17.sp)
        Text(stringResource(id.subtitleRes), color = Muted, fontSize = 12.sp)
        Text(
            stringResource(id.captionRes), Modifier.padding(top = 6.dp), fontSize = 12.sp,
            maxLines = captionLines, overflow = TextOverflow.Ellipsis,
        )
        Text(
            stringResource(R.string.enter_scene), Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
        )
    }
}
