/*
 * Opens a date picker preset to the fragment's stored start date and reports the pick through the
 * fragment's start-date listener. The allowed range runs from a floor held in a string resource up
 * to the stored end date. The shared calendar reference is replaced on every call.
 */
package com.tallevel.noticiasplay.fragments

import android.app.DatePickerDialog

import com.tallevel.noticiasplay.R

import java.util.Calendar

import kotlin.jvm.internal.Ref

/**
 * Shows the date picker for the start date filter and constrains valid selections.
 */
internal class FechaInicioDialogAction(
    private val calendarRef: Ref.ObjectRef<Calendar?>,
    private val fragment: SearchFragment
) : () -> Unit {
    override fun invoke() {
        calendarRef.element = Calendar.getInstance()
        // Nothing is shown while fechaIniMilis is zero or negative.
        if (fragment.fechaIniMilis > 0) {
            calendarRef.element!!.timeInMillis = fragment.fechaIniMilis
            val year = calendarRef.element!!.get(Calendar.YEAR)
            val month = calendarRef.element!!.get(Calendar.MONTH)
            val day = calendarRef.element!!.get(Calendar.DAY_OF_MONTH)
            val fechaini = DatePickerDialog(
                fragment.requireContext(),
                R.style.AppTheme_DateDialog, fragment.fechainicioListener, year, month, day
            )
            // Capping at the end date keeps the chosen start date from passing it.
            fechaini.datePicker.maxDate = fragment.fechaFinMilis
            // The resource text is parsed with toLong, so text that is not a whole number throws
            // NumberFormatException here.
            fechaini.datePicker.minDate = fragment.getString(R.string.busqueda_minDateMillis).toLong()
            fechaini.show()
        }
    }
}
