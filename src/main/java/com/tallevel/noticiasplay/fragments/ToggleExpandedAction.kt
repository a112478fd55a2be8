package com.tallevel.noticiasplay.fragments

/**
 * Toggles the expanded or collapsed state held by the search view model.
 */
internal class ToggleExpandedAction(
    private val fragment: SearchFragment
) : () -> Unit {
    override fun invoke() {
        // All state lives in the view model; this class only forwards the call.
        fragment.composeViewModel.toggleExpandedState()
    }
}
