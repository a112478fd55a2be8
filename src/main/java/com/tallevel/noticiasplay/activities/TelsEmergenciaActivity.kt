/*
 * Shows emergency phone numbers grouped by locality: a spinner lists the localities and a list
 * shows the entries of the chosen one. onCreate asks for storage write permission, starts a
 * pulsing loading image and launches DownloadEmergenciaAsync. On an IO thread it downloads the
 * JSON from the configured URL, caches it as grfeed/emergencias.json in external storage and falls
 * back to that file when the download fails. Back on the main thread a non-empty result fills the
 * spinner, and each selection stores its index in seleccionado and rebuilds the list. The
 * downloaded localidades are written on the IO thread and read later on the main thread.
 */
package com.tallevel.noticiasplay.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.TelsEmergAdapter
import com.tallevel.noticiasplay.objects.Localidad
import com.tallevel.noticiasplay.parser.TelsJSONParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class TelsEmergenciaActivity : AppCompatActivity() {
    /**
     * Replaced by parseLocalidades on the IO thread; the spinner labels and the list are both read
     * from it by index.
     */
    var localidades: List<Localidad> = ArrayList()
    var localidadesSpinnerOpts: List<String> = ArrayList()
    /**
     * Index into localidades of the locality picked in the spinner; listSetup reads it.
     */
    private var seleccionado = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lyt_telefonos)

        // The request does not block, so the download below starts without waiting for the user's
        // answer.
        checkWritePermission()

        findViewById<TextView>(R.id.title).text = getString(R.string.telefonos_emergencia)

        val btnBack = this.findViewById<View>(R.id.back) as ImageButton
        btnBack.setOnClickListener { _ ->
            onBackPressed()
        }

        seleccionado = 0

        // The image stays visible until listSetup runs or the download path reports failure.
        setLoadingAnimation(true)

        // This only catches errors raised while launching; errors inside the coroutine are stored
        // in DownloadEmergenciaAsync.error.
        try {
            DownloadEmergenciaAsync().start()
        } catch (e: Exception) {
            Log.w(TAG, e.message + " \n " + e.cause)
        }
    }

    private fun setLoadingAnimation(enabled: Boolean){
        val imgLoading = this.findViewById<ImageView>(R.id.img_loading)
        imgLoading.visibility = if(enabled) View.VISIBLE else View.GONE

        if(enabled)
            Utils.startAnimation(this, imgLoading, R.anim.pulse)
        else
            imgLoading.clearAnimation()
    }


    private fun checkWritePermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_ASK_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults : IntArray) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // The activity closes only on an explicit denial; an empty result array leaves it
            // open.
            if(grantResults.isNotEmpty() && !(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Utilities.showCustomToast(resources.getString(R.string.permission_not_granted), Toast.LENGTH_LONG,
                    Utils.TOAST_CENTER, this)
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }


    /**
     * Send a request to the service to obtain the json, parse the json and store the information.
     * Start the common view setup.
     */
    private inner class DownloadEmergenciaAsync {
        /**
         * Stored for reference only; the UI decides by fetchJSONSuccessful alone.
         */
        var error : Exception? = null
        var errorcode = 0
        var fetchJSONSuccessful = false

        fun start(){
            // Network and file work run on the IO dispatcher so the main thread is not blocked.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    parseLocalidades()
                } catch (e: Exception) {
                    error = e
                }
                // Views may only be touched on the main thread, so the UI update switches back
                // before reading the result.
                withContext(Dispatchers.Main) {
                    if (fetchJSONSuccessful) {
                        // Labels keep the order of localidades, so a spinner position is also an
                        // index into localidades.
                        localidadesSpinnerOpts = localidades.map { it.toString() }
                        spinnerSetup()
                    } else {
                        // On failure the spinner and list stay empty; only the loading image is
                        // hidden.
                        setLoadingAnimation(false)
                    }
                }
            }
        }

        @Throws(JSONException::class, IOException::class)
        fun parseLocalidades(){
            val url = Utils.getDataManager(applicationContext).getConfig(Config.URL_EMERGENCIAS)
            val path = AppStorage.getExternalStoragePath(applicationContext) + "grfeed/"
            val telsJSONParser = TelsJSONParser()
            // Reset first so any exception thrown below leaves the flag false and start() takes
            // the failure branch.
            fetchJSONSuccessful = false
            val folder = File(path)

            if(!folder.exists() ){
                val folderName = folder.name
                val folderCreated = folder.mkdirs()

                // A failed mkdirs throws IOException, which start() catches, so no download is
                // attempted.
                if(!folderCreated){
                    Log.e(TAG, "Can't create dir $folderName")
                    throw IOException("Can't create dir $folderName")
                }
            }
            val json = JSONObject()
            try {
                val jsonString: String
                // The response is read back from the json object passed in.
                Net.downloadSyncJSON(url, null, json)
                // An empty object serializes as "{}", two characters, so it is treated as a failed
                // download.
                if(json.toString().length <= 2){
                    throw JSONException("JSON could not be downloaded from:$url")
                }
                // Parsing comes before storing, so the cache file is only overwritten after the
                // parser accepts the data.
                telsJSONParser.parse(json)
                jsonString = json.toString()
                telsJSONParser.storeJSONToLocalFile(path, "emergencias.json", jsonString)
            } catch (ex: Exception) {
                val jsonFileString = telsJSONParser.loadJSONFromLocalFile(path + "emergencias.json")
                if(null == jsonFileString)
                    throw JSONException("JSON File not found:$path")
                telsJSONParser.parse(JSONObject(jsonFileString.replace("\n".toRegex(), "\\n")))
            }

            localidades = telsJSONParser.localidades
            // An empty locality list counts as failure even when parsing succeeded.
            fetchJSONSuccessful = localidades.isNotEmpty()
        }
    }

    /**
     * Set the spinner up with the data gathered from the json parsing.
     */
    protected fun spinnerSetup(){
        val spinner = findViewById<View>(R.id.spinner1) as Spinner
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, localidadesSpinnerOpts)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Each selection, including one made while the adapter is first set, updates seleccionado
        // and redraws the list.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                seleccionado = position
                listSetup()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
    }

    /**
     * Show the results (telephone numbers) in the list view.
     */
    protected fun listSetup(){
        val listTelefonos = findViewById<View>(R.id.listTelefonos) as ListView

        // A new adapter is built for every selection from the chosen locality's dependencias.
        listTelefonos.adapter = TelsEmergAdapter(this,
                layoutInflater,
                localidades[seleccionado].dependencias)

        setLoadingAnimation(false)

    }

    companion object {
        private const val TAG = "TelsEmergenciaActivity"
        /**
         * Must match the code checked in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_ASK_PERMISSIONS = 507
    }
}
