/*
 * Lists the apps of AppsTour in NotaViewHolder rows. A tap launches the app when its package
 * resolves to a launch intent, and otherwise opens its store URL.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.objects.AppsTour

/**
 * The group's other apps. A tap opens the app when it is installed, else its store page.
 */
class AppTourAdapter(ctx: Context, private val appsTour: AppsTour) : RecyclerView.Adapter<NotaViewHolder>() {
    private val inflater = LayoutInflater.from(ctx)

    override fun getItemCount(): Int = appsTour.appsTour.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NotaViewHolder.create(inflater, parent)

    override fun onBindViewHolder(holder: NotaViewHolder, position: Int) {
        val app = appsTour.appsTour[position]
        holder.bind(app.nombre, app.descripcion, app.icono)
        holder.itemView.setOnClickListener { v ->
            val ctx = v.context
            // sPackage is used first; pkg is the fallback only when it is null.
            val pkg = app.sPackage ?: app.pkg
            // Null when there is no package name or the package manager finds no launchable
            // activity for it.
            val launch = if (pkg != null) ctx.packageManager.getLaunchIntentForPackage(pkg) else null
            val url = app.urlPlayStore
            // With neither a launch intent nor a URL, the tap does nothing.
            if (launch != null) ctx.startActivity(launch)
            else if (!url.isNullOrEmpty()) ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
