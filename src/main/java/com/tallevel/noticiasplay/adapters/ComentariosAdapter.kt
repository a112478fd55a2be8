/*
 * Adapter for a RecyclerView of comments. It holds its own copy of the list and shows each row's
 * 1-based position, a trimmed comment text and user name, sized with the preferred font. Every
 * share and report view in a row uses one click listener, which finds the comment through the
 * position stored in the view's tag. Report clicks open ReportarComentarioActivity with the
 * comment serialized in the extras. Share clicks go to the listener registered through
 * setComentariosAdapterListener, if any. refreshData swaps in a new copy and redraws every row.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.ReportarComentarioActivity
import com.tallevel.noticiasplay.objects.Comentario
import com.tallevel.noticiasplay.utilities.Prefs

/**
 * Adapater para lista reciclada de comentarios
 */
class ComentariosAdapter(
    private val inflater: LayoutInflater,
    comentarios: List<Comentario>?,
    val idElemento: Int = 0
) : RecyclerView.Adapter<ComentariosAdapter.ViewHolder>() {

    private var listener: ComentariosAdapterListener? = null
    /**
     * Copied so later changes to the caller's list do not reach the adapter; null gives an empty
     * list.
     */
    private var listComentarios: MutableList<Comentario> = comentarios?.let {ArrayList(it)} ?: arrayListOf()

    /**
     * Read once when the adapter is built; a changed preference only applies to a new adapter.
     */
    private val fontSize = Prefs.getFontSize(inflater.context)

    fun refreshData(comentarios: List<Comentario>){
        listComentarios = ArrayList(comentarios)

        // Every row is rebound because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    /**
     * Only share clicks reach this listener; report clicks are handled inside the adapter.
     */
    fun interface ComentariosAdapterListener {
        fun onComentarioCompartir(comentario: Comentario)
    }

    fun setComentariosAdapterListener(listener: ComentariosAdapterListener){
        this.listener = listener
    }

    /**
     * Returns "" for null. It strips leading and trailing characters with code up to a space, so
     * newlines and other control characters go too; for example, "  ab \n" keeps "ab". The text
     * left is then searched for two newline characters in a row, and each such pair is removed.
     */
    private fun trim(cadena: String?): String {
        var cadena1 = ""
        if(cadena != null) {
            var hi = cadena.length - 1
            var li = 0
            var leading = false

            // First li moves right past leading blanks; after the first non-blank, hi moves left
            // past trailing blanks. For an all-blank string li passes hi and the result is empty.
            while (li <= hi) {
                val value = cadena[if (!leading) li else hi]
                val isWhiteSpace = (value <= ' ')

                if (!leading) {
                    if (!isWhiteSpace) // If anything differs from a white space
                        leading = true // Treat it as leading
                    else
                        li++ //It is a white space, iterate to the next
                } else {
                    // Trailing
                    if (!isWhiteSpace)
                        break // If anything differs from a white space, return the string
                    else
                        hi-- // It is a white space, iterate to the previous
                }
            }

            //Return trimmed string
            cadena1 = cadena.subSequence(li, hi + 1).toString()

            //Remove scape character "\n\n"
            cadena1 = cadena1.replace("\\n\\n".toRegex(), "")
        }
        return cadena1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = inflater.inflate(R.layout.item_comentario, parent, false)
        val viewHolder = ViewHolder(view)
        // Font size is applied once per created holder; recycled holders keep it.
        viewHolder.tvComentarioPosicion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
        viewHolder.tvComentarioTexto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
        viewHolder.tvComentarioUsuario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)

        // cListener is a property set during construction, so it already exists when views are
        // created here.
        viewHolder.tvComentarioCompartir.setOnClickListener(cListener)
        viewHolder.btnComentarioCompartir.setOnClickListener(cListener)
        viewHolder.tvReportarComentario.setOnClickListener(cListener)
        viewHolder.btnReportaComentario.setOnClickListener(cListener)

        return viewHolder
    }

    private fun reportaComentario(context: Context, comentario: Comentario) {
        val bund = Bundle()
        bund.putSerializable("comentario", comentario)
        context.startActivity(Intent(context, ReportarComentarioActivity::class.java).putExtras(bund))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comentario = listComentarios[position]

        // Positions are shown counting from 1.
        holder.tvComentarioPosicion.text = (position + 1).toString()
        holder.tvComentarioTexto.text = trim(comentario.comentario)
        holder.tvComentarioUsuario.text = trim(comentario.nombre)

        // Tags are rewritten on every bind, so a recycled view always points at its current row.
        holder.tvComentarioCompartir.tag = position
        holder.btnComentarioCompartir.tag = position
        holder.tvReportarComentario.tag = position
        holder.btnReportaComentario.tag = position
    }

    override fun getItemCount(): Int {
        return  listComentarios.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvComentarioUsuario: TextView = itemView.findViewById(R.id.tvComentariosUsuario)
        val tvComentarioTexto: TextView = itemView.findViewById(R.id.tvComentarioTexto)
        val tvComentarioPosicion: TextView = itemView.findViewById(R.id.tvComentarioPosicion)
        val tvReportarComentario: TextView = itemView.findViewById(R.id.tvReportarComentario)
        val tvComentarioCompartir: TextView = itemView.findViewById(R.id.tvComentarioCompartir)
        val btnComentarioCompartir: AppCompatImageButton = itemView.findViewById(R.id.btnComentarioCompartir)
        val btnReportaComentario: AppCompatImageButton = itemView.findViewById(R.id.btnReportaComentario)
    }

    /**
     * Views tell share and report apart by their id; the tag gives the comment's position.
     */
    private val cListener = View.OnClickListener {
        val pos = it.tag as Int
        if(it.id == R.id.btnReportaComentario || it.id == R.id.tvReportarComentario){
            reportaComentario(it.context, listComentarios[pos])
        } else {

            // The size check skips positions that no longer exist after refreshData shortened the
            // list.
            if(listener != null && pos < listComentarios.size)
                listener?.onComentarioCompartir(listComentarios[pos])
        }
    }
}
