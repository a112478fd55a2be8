/*
 * Keeps the contact screen's state as one immutable ContactUiState behind a read-only StateFlow.
 * Each method replaces the state with a copy that changes one field. It does this through update,
 * so two changes made at the same time do not overwrite each other.
 */
package com.tallevel.noticiasplay.contact.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

data class ContactUiState(
    val accountName: String = "",
    val isSubscriber: Boolean = false,
    val debugClickCounter: Int = 0,
    val adDebugClickCounter: Int = 0,
)

class ContactViewModel : ViewModel() {

    private val _state = MutableStateFlow(ContactUiState())
    val state: StateFlow<ContactUiState> = _state

    fun updateIsSubscriber(isSubscriber: Boolean) {
        _state.update { it.copy(isSubscriber = isSubscriber) }
    }

    fun updateAccountName(accountName: String) {
        _state.update { it.copy(accountName = accountName) }
    }

    // Hidden counters: each tap on the version or the copyright counts one.
    fun updateDebugClickCounter() {
        // Nothing here resets this counter; each call only adds one.
        _state.update { it.copy(debugClickCounter = it.debugClickCounter + 1) }
    }

    fun updateAdDebugClickCounter() {
        _state.update { it.copy(adDebugClickCounter = it.adDebugClickCounter + 1) }
    }
}
