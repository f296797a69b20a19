package com.garsavik.calmscape.ui

import com.garsavik.calmscape.CalmViewModel

/**
 * Calls toggleMini on the bound CalmViewModel.
 */
internal class ToggleMiniReference(private val viewModel: CalmViewModel) : () -> Unit {
  override fun invoke() = viewModel.toggleMini()
}
