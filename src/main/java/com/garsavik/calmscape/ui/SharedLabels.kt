/*
 * Holds reusable Compose content lambdas that draw localized text for button labels and a grid
 * footer. Each lambda reads its string from app resources when composed, so the text follows the
 * current locale. The RowScope receiver lets a lambda be passed as a button's content slot, and
 * the LazyGridItemScope receiver lets the footer fill a lazy grid item. Since they are object
 * properties, callers get the same lambda instance on every use.
 */
package com.garsavik.calmscape.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsavik.calmscape.R

// Shared composable lambdas (button labels and the grid footer) used by CalmRoot.kt and SceneScreen.kt.
object SharedLabels {
  internal val addWidget: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.widget_add)
    )
  }

  /**
   * fillMaxWidth with TextAlign.Center centers the footer across the whole grid cell, not just
   * within the text's own width, and the 12.dp vertical padding spaces it from neighbouring items.
   */
  internal val homeFooter: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.home_footer),
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = Muted,
        fontSize = 11.sp,
        letterSpacing = 2.sp,
        textAlign = TextAlign.Center
    )
  }

  internal val flipHourglass: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_hourglass),
        fontSize = 12.sp
    )
  }

  internal val flipRain: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_rain),
        fontSize = 12.sp
    )
  }

  internal val resetView: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.reset_view),
        fontSize = 12.sp
    )
  }

  internal val flipVertical: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_vertical),
        fontSize = 12.sp
    )
  }

  /**
   * maxLines = 1 keeps this label on one line, so longer text is cut off instead of wrapping and
   * making the button taller.
   */
  internal val refreshSnow: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.refresh_snow),
        fontSize = 12.sp,
        maxLines = 1
    )
  }

  internal val flipPond: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_pond),
        fontSize = 12.sp
    )
  }

  /**
   * This label uses the Muted color and 11.sp, which differs from the other button labels at 12.sp
   * in the default color.
   */
  internal val resetPondView: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.reset_pond_view),
        color = Muted,
        fontSize = 11.sp
    )
  }

  internal val nudgeSpinner: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.nudge_spinner),
        fontSize = 12.sp
    )
  }

  internal val restartTide: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.restart_tide),
        fontSize = 12.sp
    )
  }
}
