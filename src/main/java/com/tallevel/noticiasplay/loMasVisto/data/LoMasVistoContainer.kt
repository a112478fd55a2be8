/*
 * A dependency holder for the view model. The default creates one DefaultLoMasVistoRepository from
 * the given context when the container is built.
 */
package com.tallevel.noticiasplay.loMasVisto.data

import android.content.Context

interface LoMasVistoContainer {
    val loMasVistoRepository: LoMasVistoRepository
}

class DefaultLoMasVistoContainer(context: Context) : LoMasVistoContainer {
    override val loMasVistoRepository: LoMasVistoRepository = DefaultLoMasVistoRepository(context)
}
