/*
 * Shows the right-hand menu entries in a RecyclerView, each with a title and an icon taken from a
 * drawable or loaded from a URL. The constructor filters the passed list once and keeps it as the
 * fixed data set. Each row's container stores its position as its tag, which the click handlers
 * read to find the item. A tap is forwarded to the registered RightMenuListener, while a long
 * press can send user data or subscribe the device to a messaging topic, depending on the item's
 * title or content.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.decode.Decoder
import coil.decode.SvgDecoder
import coil.request.ImageRequest

import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.objects.ItemMenuDerecho
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

import java.util.Locale

class RightMenuAdapter(context: Context, items: MutableList<ItemMenuDerecho>) :
    RecyclerView.Adapter<RightMenuAdapter.ViewHolder>() {
    private val mItems: List<ItemMenuDerecho>
    private var listener: RightMenuListener? = null
    private val inflater: LayoutInflater

    /**
     * Does nothing until setRightMenuAdapterListener has supplied a listener; null content and
     * title reach the listener as empty strings.
     */
    private val cListener = View.OnClickListener { v ->
        if (listener != null) {
            // The tag is the adapter position written in onBindViewHolder, so it follows the row
            // as holders are recycled.
            val item: ItemMenuDerecho = mItems[v.tag as Int]
            val tipo = item.tipo
            val complemento = item.contenido ?: ""
            val titulo = item.titulo ?: ""
            listener?.onRightMenuAdapterItemClick(tipo, complemento, titulo, item)
        }
    }

    /**
     * Needs non-null titulo and contenido on the long-pressed item. Returning false leaves the
     * long press unconsumed.
     */
    private val cLongListener: View.OnLongClickListener = View.OnLongClickListener { v ->
        val item: ItemMenuDerecho = mItems[v.tag as Int]
        Log.i(
            "RightMenuAdapter",
            v.tag.toString() + " :: " + v.id + " :: " + item.titulo
        )
        /*
         * Para cualquier manejo especial, la etiqueta Titulo
         * o Url nos ayudarán a identificar los clicks
         */if (item.titulo!!.lowercase(Locale.ROOT) == "cont\u00E1ctanos") {
            Utils.sendUserData(v.context)
        } else if (item.contenido!!.lowercase(Locale.ROOT).contains("push")) {
            subscribeClientToTestTopic(context)
        }
        false
    }

    fun setRightMenuAdapterListener(listener: RightMenuListener?) {
        this.listener = listener
    }

    // Without a registered push device id the "alertas" entry is dropped from the menu
    private fun validaElementos(ctx: Context, items: MutableList<ItemMenuDerecho>): List<ItemMenuDerecho> {
        val dataManager: DataBaseManager = Utils.getDataManager(ctx)
        if (Utilities.isNullorEmpty(dataManager.getConfig(Config.PN_ID_DISP))) {
            // Removal goes through the iterator, so the caller's list is changed in place too; the
            // break means only the first matching entry is dropped.
            val iter = items.iterator()
            while (iter.hasNext()) {
                // Every item checked here must have a non-null titulo.
                val comparisonText = iter.next().titulo!!.lowercase(Locale.ROOT)
                if (comparisonText == TEXT_ALERTAS) {
                    iter.remove()
                    break
                }
            }
        }
        return items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.item_right_menu, parent, false)
        val holder = ViewHolder(view)
        // Listeners are attached once per holder; the position comes from the tag at click time,
        // not from this call.
        holder.mainContainerRightMenu.setOnClickListener(cListener)
        holder.mainContainerRightMenu.setOnLongClickListener(cLongListener)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitulo.text = mItems[position].titulo
        holder.mainContainerRightMenu.tag = position

        // An item's drawable takes precedence, and the URL is only used when there is no drawable.
        if(mItems[position].iconDrawable == null){
            if(!Utilities.isNullorEmpty(mItems[position].urlIcono)){
                val ivIcon = holder.ivIcon
                val loader = Coil.imageLoader(ivIcon.context)
                val request = ImageRequest.Builder(ivIcon.context)
                    .data(mItems[position].urlIcono)
                    .target(ivIcon)
                    .decoderFactory(Decoder.Factory { result, options, _ ->
                        SvgDecoder(result.source, options)
                    })
                    .build()
                loader.enqueue(request)
            }
        }else{
            holder.ivIcon.setImageDrawable(mItems[position].iconDrawable)
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    private fun subscribeClientToTestTopic(context: Context) {
        Log.d("FCMMessagingService", "subscribeClientToTopic() suscribing to topic: \"test_bkn\"...")
        // Subscription runs asynchronously; the toast appears only after a successful completion.
        Firebase.messaging.subscribeToTopic("test_bkn").addOnCompleteListener { task ->
            val msg: String
            if (!task.isSuccessful) {
                msg = "Subscribe failed"
            } else {
                Utilities.showCustomToast("Se ha registrado al \"Topic\" : \"test_bkn\"", 1, 1, context)
                msg = "Subscribed!"
            }
            Log.d("FCMMessagingService", "subscribeClientToTestTopic() $msg")
        }
    }

    /**
     * Receives the item's tipo, its content and title with nulls replaced by empty strings, and
     * the item itself.
     */
    interface RightMenuListener {
        fun onRightMenuAdapterItemClick(
            type: Int,
            content: String,
            title: String,
            item: ItemMenuDerecho
        )
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitulo: TextView
        val ivIcon : ImageView
        val mainContainerRightMenu : LinearLayout

        init {
            tvTitulo = itemView.findViewById(R.id.tvTituloItemRightMenu)
            ivIcon = itemView.findViewById(R.id.ivIcon)
            mainContainerRightMenu = itemView.findViewById(R.id.mainContainerRightMenu)
        }
    }

    companion object {
        const val PARAM_OPEN_MODAL = "openModal"
        const val TIPO_ACTIVIDAD = 1
        const val TIPO_FRAGMENT = 2
        const val TIPO_DIALOG_FRAGMENT = 3
        const val TIPO_WEBVIEW = 4
        const val TIPO_INTENT = 5
        const val TIPO_PLAYSTORE = 6
        const val TIPO_FEED = 7
        const val TIPO_TUTORIAL = 8
        const val TIPO_WIDGET = 9
        private const val TEXT_ALERTAS = "alertas"

        private const val ALERTAS = 1
    }

    /**
     * Runs after the property initializers, and the click lambdas only read mItems when invoked,
     * so assigning it here is early enough.
     */
    init {
        // Filtering happens only here, so a push device id registered later does not bring the
        // alerts entry back for this adapter.
        mItems = validaElementos(context, items)
        this.inflater = LayoutInflater.from(context)
    }
}
