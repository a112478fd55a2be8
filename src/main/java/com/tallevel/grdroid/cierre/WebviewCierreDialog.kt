package com.tallevel.grdroid.cierre

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * El paywall: la página configurada (opciones de acceso, servicios del suscriptor) a pantalla
 * completa. Cuando la página navega a una url con tokenApp=..., la sesión se guarda y se valida
 * el acceso. Con cerrarActividad, cerrarlo sin acceso cierra también la pantalla.
 */
@SuppressLint("SetJavaScriptEnabled")
class WebviewCierreDialog(act: Activity, url: String, cerrarActividad: Boolean, bloqueante: Boolean) :
    Dialog(act, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {

    init {
        setCancelable(!bloqueante)
        val web = WebView(act)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val token = request.url.takeIf { it.isHierarchical }?.getQueryParameter(Cierre.TOKEN_APP) ?: return false
                Cierre.guardarTokenApp(act, token)
                CierreApp.validarAccesoAsync(act, false)
                dismiss()
                return true
            }
        }
        setContentView(web)
        web.loadUrl(url)
        setOnDismissListener { if (cerrarActividad && !CierreApp.tieneAcceso(act)) act.finish() }
    }
}
