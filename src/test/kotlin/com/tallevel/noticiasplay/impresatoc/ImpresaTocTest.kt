/*
 * Renders ImpresaTocHeader and ImpresaTOCArticleList from an ImpresaTOCViewModel fed by two
 * in-memory pages, then pages forward and back with the header buttons. The header callback must
 * both swap the articles and call navigatePages, because the view model is handed only the current
 * page's list. The test keeps the page index in a local variable for that. The checks cover the
 * page label, which articles show, the disabled next button on the last page and the index passed
 * when an article is clicked.
 */
package com.tallevel.noticiasplay.impresatoc

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tallevel.noticiasplay.impresatoc.ui.ImpresaTOCViewModel
import com.tallevel.noticiasplay.impresatoc.ui.components.ImpresaTOCArticleList
import com.tallevel.noticiasplay.impresatoc.ui.components.ImpresaTocHeader
import com.tallevel.noticiasplay.objects.ImpresaArticulo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpresaTocTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * Each balazo contains its title, so both the title and the balazo can be found on screen.
     */
    private fun articulo(titulo: String) = ImpresaArticulo().apply { this.titulo = titulo; balazo = "Balazo de $titulo" }

    @Test
    fun listsThePageArticlesAndMovesBetweenPages() {
        // Wired as ImpresaTocDialog wires it: the page's articles go through listConverter.
        val paginas = listOf(listOf(articulo("Portada uno"), articulo("Portada dos")), listOf(articulo("Deportes")))
        var pagePosition = 0
        var opened = -1
        val viewModel = ImpresaTOCViewModel()
        viewModel.updateArticles(viewModel.listConverter(paginas[0]))
        viewModel.updateTotalPages(paginas.size)
        // The label counts pages from 1, while pagePosition counts from 0.
        viewModel.updateSelectedPage(pagePosition + 1)
        compose.setContent {
            val uiState = viewModel.uiState.collectAsState().value
            Column {
                // dir 1 means next and any other value means previous; the new page's articles are
                // loaded before navigatePages moves the selected page.
                ImpresaTocHeader(uiState.selectedPage, uiState.totalPages, { dir ->
                    if (dir == 1) pagePosition++ else pagePosition--
                    viewModel.updateArticles(viewModel.listConverter(paginas[pagePosition]))
                    viewModel.navigatePages(dir)
                })
                ImpresaTOCArticleList(uiState.articles, { opened = it })
            }
        }
        compose.onNodeWithText("Página 1").assertExists()
        compose.onNodeWithText("Balazo de Portada dos").assertExists()

        // The test takes the header's previous and next buttons to be the first two clickable
        // nodes, ahead of the article rows.
        val next = compose.onAllNodes(hasClickAction())[1]
        next.performClick()
        compose.onNodeWithText("Página 2").assertExists()
        compose.onNodeWithText("Portada uno").assertDoesNotExist()
        // On page 2 of 2 the next button is disabled.
        next.assertIsNotEnabled()
        compose.onNodeWithText("Deportes").performClick()
        // The callback gets the position within the current page's list, so the only article on
        // page 2 gives 0.
        assertEquals(0, opened)

        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.onNodeWithText("Página 1").assertExists()
        compose.onNodeWithText("Portada dos").assertExists()
    }
}
