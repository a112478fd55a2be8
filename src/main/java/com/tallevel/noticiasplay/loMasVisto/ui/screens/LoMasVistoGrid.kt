/*
 * Shows a most-viewed list as one scrolling column. The first note appears as a highlighted top
 * item, and the remaining notes follow in a grid whose column count depends on the window width
 * class. The grid sits inside the LazyColumn, so it is given a fixed height worked out from its
 * row count rather than measuring unbounded height. Every item gets the full list along with its
 * own note for onOpenNote.
 */
package com.tallevel.noticiasplay.loMasVisto.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

import com.tallevel.noticiasplay.loMasVisto.model.LoMasVistoItem
import com.tallevel.noticiasplay.loMasVisto.ui.components.LoMasVistoItem
import com.tallevel.noticiasplay.loMasVisto.ui.components.LoMasVistoTopItem

@Composable
fun LoMasVistoGrid(
    notes: List<LoMasVistoItem>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues,
    windowSize: WindowWidthSizeClass,
    onOpenNote: (item: LoMasVistoItem, list: List<LoMasVistoItem>) -> Unit,
) {
    // The first note is shown on top; the grid holds all the others
    val gridNotes = notes.drop(1)

    val columns = calculateNumberOfColumns(windowSize)
    val gridHeight = calculateGridHeight(gridNotes.size, columns)

    LazyColumn(modifier = modifier) {
        item {
            // Requires at least one note, since first() throws on an empty list; with exactly one
            // note the grid below is simply empty.
            LoMasVistoTopItem(notes.first(), notes, onOpenNote = onOpenNote)
        }

        item {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height = gridHeight.dp),
            ) {
                items(
                    count = gridNotes.size,
                    contentType = { null }
                ) { index ->
                    LoMasVistoItem(gridNotes[index], notes, onOpenNote = onOpenNote)
                }
            }
        }
    }
}

/**
 * Any width class other than the three listed falls back to one column.
 */
private fun calculateNumberOfColumns(windowSize: WindowWidthSizeClass): Int = when (windowSize) {
    WindowWidthSizeClass.Compact -> 1
    WindowWidthSizeClass.Medium -> 2
    WindowWidthSizeClass.Expanded -> 3
    else -> 1
}

private fun calculateGridHeight(
    itemCount: Int,
    columns: Int,
    itemHeight: Int = 140,
): Int {
    // Partial rows count as full rows, e.g. 5 notes in 2 columns give ceil(2.5) = 3 rows, so 3 ×
    // 140 + 16 = 436 dp.
    val rows = ceil(itemCount.toDouble() / columns)
    return (rows * itemHeight).toInt() + 16
}
