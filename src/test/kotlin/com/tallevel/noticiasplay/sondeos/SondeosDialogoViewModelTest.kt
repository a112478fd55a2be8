/*
 * Checks that SondeosDialogoViewModel sends a vote to the poll service named in the data manager
 * and then exposes the poll with that answer recorded. Both poll URLs are pointed at
 * NewsServerStub before the view model is built. votar completes asynchronously, so the test waits
 * until sondeo is filled before reading its single poll.
 */
package com.tallevel.noticiasplay.sondeos

import com.tallevel.noticiasplay.sondeos.presentation.SondeosDialogoViewModel
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SondeosDialogoViewModelTest {

    @Test
    fun aVoteIsStoredOnceTheServiceTakesItAndThePollShowsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        val dbm = Utils.getDataManager(ctx)
        dbm.saveConfig(Config.URL_SONDCONS, "${NewsServerStub.base}/sondeos/consulta.json", true)
        dbm.saveConfig(Config.URL_SONDRESP, "${NewsServerStub.base}/sondeos/respuesta", true)
        val vm = SondeosDialogoViewModel()
        vm.votar(ctx, "1", 2)
        waitFor { vm.sondeo.value != null }
        val sondeo = vm.sondeo.value!!.single()
        assertEquals(2, sondeo.respuesta)
    }
}
