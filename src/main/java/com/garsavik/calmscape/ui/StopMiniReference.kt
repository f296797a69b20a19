package com.garsavik.calmscape.ui

import com.garsavik.calmscape.CalmViewModel

/**
 * Calls stopMini on the bound CalmViewModel.
 */
internal class StopMiniReference(private val viewModel: CalmViewModel) : () -> Unit {
  override fun invoke() = viewModel.stopMini()
}
