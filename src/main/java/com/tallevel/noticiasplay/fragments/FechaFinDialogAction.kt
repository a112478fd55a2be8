/*
 * Opens a date picker preset to the fragment's stored end date and reports the pick through the
 * fragment's end-date listener. The allowed range runs from the stored start date up to the
 * current time. The shared calendar reference is replaced on every call.
 */
package com.tallevel.noticiasplay.fragments

import android.app.DatePickerDialog

import com.tallevel.noticiasplay.R

import java.util.Calendar

import kotlin.jvm.internal.Ref

/**
 * Shows the date picker for the end date filter and restricts dates up to the current date.
 */
internal class FechaFinDialogAction(
    private val calendarRef: Ref.ObjectRef<Calendar?>,
    private val fragment: SearchFragment
) : () -> Unit {
    override fun invoke() {
        calendarRef.element = Calendar.getInstance()
        // Nothing is shown while fechaFinMilis is zero or negative, so an end date must already be
        // stored.
        if (fragment.fechaFinMilis > 0) {
            calendarRef.element!!.timeInMillis = fragment.fechaFinMilis
            val year = calendarRef.element!!.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, which is the month form DatePickerDialog expects.
            val month = calendarRef.element!!.get(Calendar.MONTH)
            val day = calendarRef.element!!.get(Calendar.DAY_OF_MONTH)
            val fechafin = DatePickerDialog(
                fragment.requireContext(),
                R.style.AppTheme_DateDialog, fragment.fechafinListener, year, month, day
            )
            fechafin.datePicker.maxDate = System.currentTimeMillis()
            // Using the start date as the lower bound keeps the chosen end date from coming before
            // it.
            fechafin.datePicker.minDate = fragment.fechaIniMilis
            fechafin.show()
        }
    }
}
