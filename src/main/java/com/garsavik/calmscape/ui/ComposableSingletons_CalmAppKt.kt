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

// Shared composable lambdas (button labels and the grid footer) used by CalmApp.kt.
object `ComposableSingletons$CalmAppKt` {
  /**
   * RowScope receiver: this label only fits a slot that lays out its content as a Row.
   */
  internal val `lambda$564973161`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.widget_add)
    )
  }

  /**
   * fillMaxWidth is what lets TextAlign.Center take effect: without it the text is only as wide as
   * its content, so centering inside those bounds does nothing. Muted and 11.sp keep this footer
   * below the 12.sp button labels.
   */
  internal val `lambda$_856396264`: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.home_footer),
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = Muted,
        fontSize = 11.sp,
        letterSpacing = 2.sp,
        textAlign = TextAlign.Center
    )
  }

  internal val `lambda$_730869983`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_hourglass),
        fontSize = 12.sp
    )
  }

  internal val `lambda$_99691169`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_rain),
        fontSize = 12.sp
    )
  }

  internal val `lambda$_1568276664`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.reset_view),
        fontSize = 12.sp
    )
  }

  internal val `lambda$_1500582658`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_vertical),
        fontSize = 12.sp
    )
  }

  internal val `lambda$1325799143`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.reset_view),
        fontSize = 12.sp
    )
  }

  /**
   * maxLines = 1 keeps the label on one line, so a longer translation clips instead of making its
   * row taller.
   */
  internal val `lambda$_1167969141`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.refresh_snow),
        fontSize = 12.sp,
        maxLines = 1
    )
  }

  internal val `lambda$_1408289829`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.flip_pond),
        fontSize = 12.sp
    )
  }

  /**
   * Muted and 11.sp make this label look secondary next to the other 12.sp labels.
   */
  internal val `lambda$1418091972`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.reset_pond_view),
        color = Muted,
        fontSize = 11.sp
    )
  }

  internal val `lambda$_634946146`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.nudge_spinner),
        fontSize = 12.sp
    )
  }

  internal val `lambda$_2035837635`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.restart_tide),
        fontSize = 12.sp
    )
  }
}
