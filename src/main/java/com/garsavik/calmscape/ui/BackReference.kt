package com.garsavik.calmscape.ui

import com.garsavik.calmscape.CalmViewModel

/**
 * Back goes home: calls home on the bound CalmViewModel.
 */
internal class BackReference(private val viewModel: CalmViewModel) : () -> Unit {
  override fun invoke() = viewModel.home()
}
