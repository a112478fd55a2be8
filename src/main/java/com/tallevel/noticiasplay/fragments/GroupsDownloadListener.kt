/*
 * Hands the fragment the group list this listener was built with once the XML download finishes,
 * and ignores image readiness.
 */
package com.tallevel.noticiasplay.fragments

import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.noticiasplay.objects.ImpresaGrupo

internal class GroupsDownloadListener(
    private val fragment: EdicionImpresaFragment,
    private val container: List<ImpresaGrupo>
) : DownloadListener {

    override fun onXMLReady(success: Boolean) {
        // success is not checked, so the fragment receives the same list either way.
        fragment.onGroupsDownloaded(container)
    }

    override fun onImagesReady() = Unit // No-Op
}
