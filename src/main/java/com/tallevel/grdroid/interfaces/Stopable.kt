package com.tallevel.grdroid.interfaces

/** A task that can be asked to stop what it is running. */
interface Stopable {
    fun stopExecution()
}
