package com.tallevel.noticiasplay.utilities

import android.content.Context
import android.util.TypedValue
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.tallevel.grdroid.utilerias.Utilities

/** Convierte las tablas HTML de un texto en vistas. */
object HTMLCustom {

    private val TABLE = Regex("<table.*?</table>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val ROW = Regex("<tr.*?</tr>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val CELL = Regex("<t([dh])[^>]*>(.*?)</t[dh]>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /**
     * Un TableLayout por cada &lt;table&gt; de html, en el orden del documento; una fila por
     * &lt;tr&gt; y una celda de texto (fontSize en dp) por &lt;td&gt;/&lt;th&gt;.
     */
    fun tableFromHtml(ctx: Context, html: String?, fontSize: Float): List<TableLayout> {
        if (html == null) return emptyList()
        return TABLE.findAll(html).map { table ->
            TableLayout(ctx).apply {
                ROW.findAll(table.value).forEach { row ->
                    val tableRow = TableRow(ctx)
                    CELL.findAll(row.value).forEach { cell ->
                        tableRow.addView(TextView(ctx).apply {
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                            setPadding(8, 4, 8, 4)
                            text = Utilities.fromHtml(cell.groupValues[2])
                            if (cell.groupValues[1].equals("h", true)) setTypeface(typeface, android.graphics.Typeface.BOLD)
                        })
                    }
                    addView(tableRow)
                }
            }
        }.toList()
    }
}
