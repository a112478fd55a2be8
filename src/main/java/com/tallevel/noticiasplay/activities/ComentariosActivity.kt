/*
 * Shows one article's comments in a pull-to-refresh list, loaded by two chained XML downloads:
 * first the comment total, then a single page sized to that total. The companion's open launches
 * the screen only for an Articulo or ArticuloOpinion whose comment count is positive, and shows a
 * toast otherwise. init either starts the downloads at once or, when the viewing-permission config
 * is empty, shows a dialog whose allowListener later starts them or closes the screen.
 * comentsListener handles the count result and passes the second download to the activity itself,
 * whose onXMLReady binds the adapter and restores the scroll position saved across recreation.
 */
package com.tallevel.noticiasplay.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Xml
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.ComentariosAdapter
import com.tallevel.noticiasplay.dialogs.AllowViewCommentsDialog
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloOpinion
import com.tallevel.noticiasplay.objects.Comentario
import com.tallevel.noticiasplay.objects.ComentariosCantidad
import com.tallevel.noticiasplay.parser.ComentariosCantidadContentHandler
import com.tallevel.noticiasplay.parser.ComentariosContentHandler
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

class ComentariosActivity : ParentActivity(), DownloadListener {
    private var idProducto = 0
    private var plaza = 0
    private var tipoElemento = 0
    private var idElemento = 0
    private var scrollPos = 0
    /**
     * Set once the permission dialog has been shown and kept in the saved state, so a recreated
     * activity does not show the dialog again; nothing here sets it back to false.
     */
    private var isDialogOpen = false
    private var shareContent: Bundle? = null
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var ivLoading: ImageView
    /**
     * Filled by ComentariosContentHandler during the second download and handed to the adapter;
     * the refresh listener clears it first so a reload does not append duplicates.
     */
    private val comentarios = mutableListOf<Comentario>()
    /**
     * Receives the total parsed by the first download; getData creates a new one on each load so
     * the second URL uses the latest count.
     */
    private lateinit var comsCantidad: ComentariosCantidad

    /**
     * Called with the dialog's answer: true starts the downloads, false finishes the activity
     * unless it is already destroyed.
     */
    private val allowListener = AllowViewCommentsDialog.DialogResponse { allowComms ->
        if (allowComms) {
            getData()
        } else {
            if (!isDestroyed) {
                finish()
            }
        }
    }

    fun getAllowListener(): AllowViewCommentsDialog.DialogResponse{
        return allowListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comentarios)

        // The bundle is non-null only on recreation and is read before init, because init checks
        // isDialogOpen and onXMLReady scrolls to scrollPos.
        savedInstanceState?.let { bundle ->
            scrollPos = bundle.getInt(KEY_SCROLL)
            isDialogOpen = bundle.getBoolean(KEY_IS_DIALOG_OPEN)
        }

        // Must run before init, since getData builds both URLs from these extras.
        getExtras()

        init()
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(1)
            .moduleExperience(mExpContentId, mExpOpenByDef)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The layout manager is only assigned in onXMLReady, so before the first bind nothing is
        // saved and getInt later falls back to 0.
        findViewById<RecyclerView>(R.id.rvComentarios)?.let {
            val layoutManager = it.layoutManager
            if (layoutManager is LinearLayoutManager)
                outState.putInt(KEY_SCROLL, layoutManager.findFirstVisibleItemPosition())
        }

        outState.putBoolean(KEY_IS_DIALOG_OPEN, isDialogOpen)

        super.onSaveInstanceState(outState)
    }

    private fun init(){
        refreshLayout = findViewById(R.id.swipeRefresh)
        refreshLayout.setOnRefreshListener {
            comentarios.clear()
            getData()
        }
        ivLoading = findViewById(R.id.ivLoading)
        comsCantidad = ComentariosCantidad()

        // A null or empty config value means viewing has not been allowed yet, so the dialog
        // decides whether getData runs.
        if (Utils.getDataManager(this).getConfig(Config.ALLOW_VIEW_COMMENTS).isNullOrEmpty()){
            if (!isDialogOpen){
                AllowViewCommentsDialog.newInstance().show(supportFragmentManager, "AllowViewing")
                isDialogOpen = true
            }
        } else {
            getData()
        }

        // Shown in both branches; it is hidden again by onXMLReady or by a failed count download.
        showLoadingAnimation()
    }

    private fun getExtras(){
        intent.apply {
            plaza = getIntExtra(KEY_PLAZA, 0)
            idProducto = getIntExtra(KEY_ID_PRODUCTO, 0)
            tipoElemento = getIntExtra(KEY_TIPO_ELEMENTO, 0)
            idElemento = getIntExtra(KEY_ID_ELEMENTO, 0)
            shareContent = getBundleExtra(KEY_SHARE_CONTENT)
        }
    }

    private fun getData() {
        val dm = Utils.getDataManager(applicationContext)
        // With plaza 3, idElemento 45, idProducto 1 and tipoElemento 2 this yields base +
        // "TotalComentarios?plaza=3&idelemento=45&elementosXpag=0&idproducto=1&tipoelemento=2"; a
        // missing extra becomes 0.
        val url = dm.getConfig(Config.URL_WS_COMENTARIOS) + "TotalComentarios?plaza=" +
                plaza + "&idelemento=" + idElemento + "&elementosXpag=" +
                "0" + "&idproducto=" + idProducto + "&tipoelemento=" +
                tipoElemento
        comsCantidad = ComentariosCantidad()
        val cch = ComentariosCantidadContentHandler(comsCantidad)
        // The count result goes to comentsListener, not to this activity's onXMLReady.
        Net.downloadXML(url, Xml.Encoding.UTF_8, cch, comentsListener)
    }

    private fun showLoadingAnimation(){
        ivLoading.visibility = View.VISIBLE
        refreshLayout.visibility = View.GONE
        Utils.startAnimation(applicationContext, ivLoading, R.anim.pulse)
    }

    private fun stopLoadingAnimation(){
        ivLoading.visibility = View.GONE
        refreshLayout.visibility = View.VISIBLE
        Utils.stopAnimation(ivLoading)
    }

    /**
     * Final step of a load, reached only after a successful count download; it does nothing if the
     * activity is no longer alive.
     */
    override fun onXMLReady(result: Boolean) {
        if (Utilities.isActivityAlive(this)) {
            stopLoadingAnimation()
            // With an empty list the RecyclerView is left unchanged, and only the loading state
            // and refresh spinner end.
            if (comentarios.size > 0) {
                refreshLayout = findViewById(R.id.swipeRefresh)
                val recyclerView = findViewById<RecyclerView>(R.id.rvComentarios)
                val linearLayoutManager = LinearLayoutManager(this)
                recyclerView.layoutManager = linearLayoutManager

                // On a refresh the existing adapter is reused with the refilled list; the first
                // bind creates one that shares a tapped comment.
                if (recyclerView.adapter != null) {
                    (recyclerView.adapter as ComentariosAdapter)
                        .refreshData(comentarios)
                } else {
                    val ca = ComentariosAdapter(layoutInflater, comentarios, idElemento)
                    ca.setComentariosAdapterListener { comentario -> compartirComentario(comentario)
                    }
                    recyclerView.adapter = ca
                }

                // scrollPos is 0 unless it was restored, e.g. a first visible row of 7 saved
                // before rotation reopens the list at row 7.
                linearLayoutManager.scrollToPosition(scrollPos)
            }
            if (refreshLayout.isRefreshing) {
                refreshLayout.isRefreshing = false
            }
        }
    }

    override fun onImagesReady() {
    }

    // Once the total is known, downloads every comment in a single page
    private val comentsListener = object: DownloadListener {
        override fun onXMLReady(result: Boolean) {
            if (result){
                // The page size equals the parsed total, so a total of 25 requests page 1 with 25
                // items and fetches every comment at once.
                val url = (Utils.getDataManager(applicationContext).getConfig(Config.URL_WS_COMENTARIOS)
                        + "Comentarios?plaza=" + plaza + "&idproducto=" + idProducto + "&tipoelemento=" + tipoElemento +
                        "&idelemento=" + idElemento + "&pagina=1&elementosXpag=" + comsCantidad.totalComentarios)
                val ch = ComentariosContentHandler(comentarios)
                Net.downloadXML(url, Xml.Encoding.UTF_8, ch, this@ComentariosActivity)
            } else {
                // On failure the activity's onXMLReady is never reached, so the spinner and
                // animation must be stopped here.
                if (refreshLayout.isRefreshing)
                    refreshLayout.isRefreshing = false
                stopLoadingAnimation()
            }
        }

        override fun onImagesReady() {
        }
    }

    /**
     * Writes the comment into the share bundle from the intent, e.g. text hola becomes the quoted
     * text, a dash and the author name; nothing is shared when that bundle was absent.
     */
    private fun compartirComentario(c: Comentario){
        // The same bundle is changed in place, so each share overwrites the keys from the previous
        // one.
        shareContent?.apply {
            putString("SHARE_TIPOWSS", c.tipoWSS)
            putString("COMENTARIO", "\"${c.comentario}\" - ${c.nombre}")

            // Inside apply, the second argument is the bundle itself, not the activity.
            Share.getInstance(
                Utils.getShareConfigs(this@ComentariosActivity),
                Utils.getShareKeys(this@ComentariosActivity)).share(
                    this@ComentariosActivity,
                    this,
                    0,
                    null,
                    null,
                    null)
        }
    }

    companion object {
        private const val COMENTARIO_LEE_ID = "comentarios_lee"
        private const val KEY_IS_DIALOG_OPEN = "isDialogOpen"
        private const val KEY_SCROLL = "ca_scroll"
        private const val KEY_PLAZA = "plaza"
        private const val KEY_ID_PRODUCTO = "idProducto"
        private const val KEY_ID_ELEMENTO = "idElemento"
        private const val KEY_TIPO_ELEMENTO = "tipoElemento"
        private const val KEY_SHARE_CONTENT = "shareContent"

        @JvmStatic
        fun open(a: ArticuloBase, ctx: Context) {
            // Only these two subtypes with a positive count, parsed with 0 as the fallback, open
            // the screen; any other ArticuloBase always gets the toast.
            if (a is Articulo && Utilities.coarseInt(a.totalComentarios, 0) > 0 ||
                (a is ArticuloOpinion && Utilities.coarseInt(a.totalComentarios, 0) > 0)) {
                val comentarios = Intent(ctx, ComentariosActivity::class.java)
                if(a is ArticuloOpinion){
                    comentarios.putExtra(KEY_PLAZA, a.idPlaza)
                    comentarios.putExtra(KEY_TIPO_ELEMENTO, a.tipoElemento)
                }else{
                    // The condition above guarantees that a non-opinion article reaching this
                    // branch is an Articulo, so this cast succeeds.
                    a as Articulo
                    comentarios.putExtra(KEY_PLAZA, a.idPlaza)
                    comentarios.putExtra(KEY_TIPO_ELEMENTO, a.tipoElemento)
                }
                comentarios.putExtra(KEY_ID_PRODUCTO, a.idProducto)
                comentarios.putExtra(KEY_ID_ELEMENTO, a.id)
                // Stored so compartirComentario can add the comment fields before sharing.
                comentarios.putExtra(KEY_SHARE_CONTENT, Utils.getShareContent(ctx, a))

                comentarios.putExtra("expContentId", COMENTARIO_LEE_ID)
                comentarios.putExtra("expOpenByDef", false)

                ctx.startActivity(comentarios)
            } else {
                Utilities.showCustomToast(ctx.resources.getString(R.string.sin_comentarios),
                    Utils.LENGTH_SHORT, Utils.TOAST_CENTER, ctx);
            }
        }
    }
}
