/*
 * Tests three service screens against NewsServerStub. setUp loads the config before each test, and
 * open builds and resumes any activity by its reified type. The phones test renders rows through
 * the list adapter and switches locality with the spinner. The tour test taps the first app and
 * checks the VIEW intent. The alerts test registers a device with the push service and stores its
 * id. It then toggles breaking news, creates, disables and, after recreation, deletes a custom
 * alert, checking the service's own configuration XML after every step.
 */
package com.tallevel.noticiasplay.activities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.texts
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Emergency phones, app tour and alerts screens against the stand-in server's config. */
@RunWith(RobolectricTestRunner::class)
class ServiciosActivitiesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        NewsServerStub.loadConfig(app)
    }

    /**
     * reified needs inline, and it lets A::class.java resolve at each call site.
     */
    private inline fun <reified A : Activity> open(): A = Robolectric.buildActivity(A::class.java).setup().get()

    @Test
    fun emergencyPhonesListTheChosenLocalitysDependencies() {
        // Granted on the application before the screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open<TelsEmergenciaActivity>().let { a ->
            val lista = a.findViewById<ListView>(R.id.listTelefonos)
            // Renders every row through getView without a recycled view and drops empty texts; it
            // is a lambda so each call reflects the current locality.
            val filas = { (0 until lista.adapter.count).flatMap { texts(lista.adapter.getView(it, null, lista)) }.filter { it.isNotEmpty() } }
            waitFor { lista.adapter != null }
            val spinner = a.findViewById<Spinner>(R.id.spinner1)
            // Localities appear in the order the config lists them.
            assertEquals(listOf("Monterrey", "Guadalajara"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
            // containsAll only requires these rows; the last item is one TextView's text with its
            // lines joined by a newline.
            assertTrue(filas().containsAll(listOf("Emergencias", "Protección Civil", "Reportes: 8123456789\nAlbergues: 8123450000")))
            // Position 1 is Guadalajara; false skips the animation.
            spinner.setSelection(1, false)
            waitFor { "Cruz Roja" in filas() }
            // Unlike the first locality's check, this compares the full list, order included.
            assertEquals(listOf("Cruz Roja", "Ambulancias: 065", "Bomberos", "Central: 3312345678"), filas())
        }
    }

    @Test
    fun appTourListsTheOtherAppsAndOpensTheStorePage() {
        open<AppTourActivity>().let { a ->
            val rv = a.findViewById<RecyclerView>(R.id.rvAppTour)
            // Waits for laid-out children as well as items, because getChildAt reads views, not
            // adapter data.
            waitFor { (rv.adapter?.itemCount ?: 0) > 0 && rv.childCount > 0 }
            // Takes the first text of each row, in on-screen order.
            assertEquals(listOf("Deportes", "Clima"), (0 until rv.childCount).map { texts(rv.getChildAt(it))[0] })
            rv.getChildAt(0).performClick()
            // The intent is recorded on the application's shadow, so it is read there rather than
            // on the activity.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The store link resolves against NewsServerStub.base.
            assertEquals(NewsServerStub.base + "/web/deportes.html", intent.dataString)
        }
    }

    @Test
    fun alertSettingsGoToThePushServiceAndComeBack() {
        // Registers with device id 0; the reply's XML carries the assigned id, and the regex keeps
        // its digits. !! fails the test if none are found.
        val id = Regex("<idDispositivo>(\\d+)").find(NewsServerStub.post("/push/RegistraDispositivo",
            "idDispositivo=0&registrationId=token-alertas", FORM))!!.groupValues[1]
        // The id is saved through both the shared data manager and a fresh DataBaseManager, so the
        // screen finds it whichever one it reads.
        listOf(Utils.getDataManager(app), DataBaseManager(app)).forEach { it.saveConfig(Config.PN_ID_DISP, id, true) }
        // Fetches the service's current alert configuration on every call, so checks see
        // server-side state rather than the screen's.
        val servidor = { NewsServerStub.post("/push/ObtenAlertasConfiguracion", "idDispositivo=$id", FORM) }
        // The controller is kept so the screen can be recreated before the delete step.
        val pantalla = Robolectric.buildActivity(PushActivity::class.java).setup()
        val a = pantalla.get()
        val sw = a.findViewById<SwitchCompat>(R.id.Push_sw_alertas)
        // The switch turns on once the screen has loaded the service's settings.
        waitFor { sw.isChecked }
        // Turning it off must reach the service as a disabled breakingNews element.
        sw.performClick()
        waitFor { "<breakingNews habilitado=\"0\"/>" in servidor() }
        assertTrue(servidor().contains("<breakingNews habilitado=\"0\"/>"))

        // A new custom alert is saved on the service and listed when the form closes.
        a.findViewById<View>(R.id.Push_btn_nueva).performClick()
        // The form is added asynchronously, and findViewById returns null until it is.
        waitFor { a.findViewById<View>(R.id.CustomAlert_edt_criterio) != null }
        a.findViewById<EditText>(R.id.CustomAlert_edt_criterio).setText("sismo")
        // The check after saving expects the dias attribute this box produces.
        a.findViewById<CheckBox>(R.id.CustomAlert_chk_semana).isChecked = true
        a.findViewById<View>(R.id.CustomAlert_btn_guardar).performClick()
        val lyt = { a.findViewById<LinearLayout>(R.id.Push_lyt_alertas) }
        // A lambda, because the list layout may not exist yet; one child means the new alert is
        // listed.
        waitFor { lyt()?.childCount == 1 }
        // Each listed alert is a CheckBox whose checked state mirrors the service's habilitado
        // flag.
        val alerta = lyt().getChildAt(0) as CheckBox
        assertEquals("sismo", alerta.text.toString())
        assertTrue(alerta.isChecked)
        assertTrue(servidor(), servidor().contains("dias=\"31\"") && servidor().contains("criterio=\"sismo\" habilitado=\"1\""))
        // Unchecking must disable the alert on the service.
        alerta.performClick()
        waitFor { "criterio=\"sismo\" habilitado=\"0\"" in servidor() }
        assertTrue(servidor().contains("criterio=\"sismo\" habilitado=\"0\""))

        // An alert opened to edit is still that alert after the screen is recreated, so it can be deleted.
        alerta.performLongClick()
        // A long click opens the form in edit mode, which includes the delete button.
        waitFor { a.findViewById<View>(R.id.CustomAlert_btn_borrar) != null }
        // recreate replaces the activity, so the button is looked up on the new instance; being
        // visible shows the edited alert survived.
        val borrar = pantalla.recreate().get().findViewById<View>(R.id.CustomAlert_btn_borrar)
        assertEquals(View.VISIBLE, borrar.visibility)
        borrar.performClick()
        // With "sismo" absent from the whole configuration, the alert is gone rather than merely
        // disabled.
        waitFor { "sismo" !in servidor() }
        assertTrue(servidor(), "sismo" !in servidor())
    }

    companion object {
        /**
         * Content type for the form-encoded posts to the push service.
         */
        private const val FORM = "application/x-www-form-urlencoded"
    }
}
