package com.tallevel.noticiasplay.utilities

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.MyApplicationContext

fun ImageView.loadImageTransformed(url: String?, imageTransformer: String?, width: Int, height: Int, onDrawable: (Drawable) -> Unit = {}): Disposable {
    val enhancedURLString = Utilities.getTransformedURL(context, url, imageTransformer, width, height)

    val request = ImageRequest.Builder(context)
        .data(enhancedURLString)
        .target(object : Target {
            override fun onSuccess(result: Drawable) {
                // The drawable is set on this view before onDrawable runs, and only on success.
                setImageDrawable(result)
                onDrawable.invoke(result)
            }

            override fun onStart(placeholder: Drawable?) {}

            // A failed load leaves whatever the view already shows.
            override fun onError(error: Drawable?) = Unit
        })
        .build()
    
    // The image loader comes from the application context cast to MyApplicationContext; any other
    // Application class throws ClassCastException here.
    return Coil.imageLoader(context.applicationContext as MyApplicationContext).enqueue(request)
}
