/*
 * Holds the printed-edition screen state as one immutable PrintedEditionUiState inside a
 * StateFlow. Each setter replaces a few fields through update, which copies the current value.
 * Observers therefore always receive a whole new snapshot, and setters running at the same time
 * don't overwrite each other's changes.
 */
package com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel

import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.lifecycle.ViewModel
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Estado de la portada de la edicion impresa: fecha, si es la de hoy y sus secciones. */
data class PrintedEditionUiState(
    val dayNumber: String = "",
    val month: String = "",
    val year: String = "",
    val isInTodayIssue: Boolean = true,
    val pagesUrls: List<String?> = emptyList(),
    val dailyIssue: List<ImpresaSeccion> = emptyList(),
    val weeklyIssue: List<ImpresaSeccion> = emptyList(),
    val monthlyIssue: List<ImpresaSeccion> = emptyList(),
)

class PrintedEditionViewModel : ViewModel() {

    /**
     * Only this class writes the state; uiState is the read-only view that the UI collects.
     */
    private val _uiState = MutableStateFlow(PrintedEditionUiState())
    val uiState: StateFlow<PrintedEditionUiState> = _uiState.asStateFlow()

    /**
     * Only reads the width class and doesn't touch the state.
     */
    fun getDeviceSize(windowSizeClass: WindowSizeClass): WindowWidthSizeClass = windowSizeClass.widthSizeClass

    /**
     * isInTodayIssue starts as true, so the state reports today's issue until this is called with
     * false.
     */
    fun setIsTodayTo(isToday: Boolean) = _uiState.update { it.copy(isInTodayIssue = isToday) }

    fun updateDate(dayNumber: String, month: String, year: String) =
        _uiState.update { it.copy(dayNumber = dayNumber, month = month, year = year) }

    fun updatePagesUrls(urls: List<String?>) = _uiState.update { it.copy(pagesUrls = urls) }

    // Se copian las listas: el fragmento reutiliza (vacia y llena) las suyas.
    fun updateDailyIssue(secciones: List<ImpresaSeccion>) = _uiState.update { it.copy(dailyIssue = secciones.toList()) }

    fun updateWeeklyIssue(secciones: List<ImpresaSeccion>) = _uiState.update { it.copy(weeklyIssue = secciones.toList()) }

    fun updateMonthlyIssue(secciones: List<ImpresaSeccion>) = _uiState.update { it.copy(monthlyIssue = secciones.toList()) }
}
