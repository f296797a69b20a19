package com.garsavik.calmscape.ui

import com.garsavik.calmscape.CalmViewModel

/**
 * Passes the flag to powerSave on the bound CalmViewModel.
 */
internal class PowerSaveReference(private val viewModel: CalmViewModel) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = viewModel.powerSave(enabled)
}
