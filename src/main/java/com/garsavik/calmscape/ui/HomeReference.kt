package com.garsavik.calmscape.ui

import com.garsavik.calmscape.CalmViewModel

/**
 * Same target as BackReference: home() on the bound CalmViewModel.
 */
internal class HomeReference(private val viewModel: CalmViewModel) : () -> Unit {
  override fun invoke() = viewModel.home()
}
