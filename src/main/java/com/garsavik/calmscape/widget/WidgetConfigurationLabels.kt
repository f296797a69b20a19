/*
 * Provides a reusable Compose row label that shows the platform's localized Cancel text, for use
 * as a button's content.
 */
package com.garsavik.calmscape.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object WidgetConfigurationLabels {
    val cancel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(id = android.R.string.cancel)) }
}
