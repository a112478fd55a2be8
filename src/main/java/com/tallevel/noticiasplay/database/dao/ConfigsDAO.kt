/*
 * Reads and writes rows of a SQLite table named Config, where each row has a name, a value, a
 * nodegroup and a persist flag. Each public getter selects rows whose name starts with a given
 * prefix, sorted by nodegroup and then name, and walks the cursor as one flat stream. Substring
 * tests on each name decide which field of a model object the value fills, and one closing field
 * adds the object to the result list. Query or parse errors are logged, and the getter returns
 * whatever was built before the failure. saveConfigs replaces every non-persistent row, while
 * saveConfig inserts or updates a single row by exact name.
 */
package com.tallevel.noticiasplay.database.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.objects.FototiendaSuburbana
import com.tallevel.noticiasplay.objects.ItemMenuDerecho
import com.tallevel.noticiasplay.objects.MensajeInicio
import com.tallevel.noticiasplay.objects.PlecaCineguia
import com.tallevel.noticiasplay.objects.RedSocial
import com.tallevel.noticiasplay.objects.Suburbana
import com.tallevel.noticiasplay.objects.Tutorial
import com.tallevel.noticiasplay.utilities.Config

/**
 * Clase que maneja todas las operaciones a la tabla de configs
 */
class ConfigsDAO(private val db: SQLiteDatabase?) : DAO() {

    /**
     * A Tutorial is added only when its titulo row is read, so any rows read after that go into
     * the next entry, and a trailing entry with no titulo row is dropped. A non-numeric id makes
     * parseInt throw, which ends the loop; getTutorial catches the exception.
     */
    private fun buildTutorial(c: Cursor, tutorial: MutableList<Tutorial>) {
        var t = Tutorial()
        while (c.moveToNext()){
            val name = c.getString(c.getColumnIndexOrThrow("name"))
            val value = c.getString(c.getColumnIndexOrThrow("value"))

            when {
                Config.VAL_MENSAJE.equals(name, ignoreCase = true) ||
                name.contains("text") -> t.texto = value
                name.contains("id") -> t.id = Integer.parseInt(value)
                name.contains("titulo") -> {
                    t.titulo = value
                    tutorial.add(t)
                    t = Tutorial()
                }
            }
        }
    }

    /**
     * An exact "version" name sets the text and adds the current message. A name containing "num"
     * starts a new message. A name containing "url" sets the url and adds the message. Every other
     * name goes through setMessageValue, which keeps filling the same object.
     */
    private fun buildMensajes(list: MutableList<MensajeInicio>, rs: Cursor) {
        var msg = MensajeInicio()
        while (rs.moveToNext()){
            val tag = rs.getString(rs.getColumnIndexOrThrow("name"))
            val value = rs.getString(rs.getColumnIndexOrThrow("value"))

            when {
                TAG_VERSION.equals(tag, true) -> {
                    msg.mensaje = value
                    list.add(msg)
                }
                tag.contains("num") -> {
                    msg = MensajeInicio()
                    msg.version = value
                }
                tag.contains("url") -> {
                    msg.url = value
                    list.add(msg)
                }
                else -> msg = setMessageValue(msg, tag, value)
            }
        }
    }

    /**
     * findTag searches the whole name, including its prefix, and returns the index of the first
     * MSG_TAGS entry it contains. Those indices match the TAG_MSG_* constants. For example, a name
     * containing "dias" but none of the earlier entries gives 3 and sets dias. The index for "url"
     * (2) and the not-found result -1 leave the message unchanged.
     */
    private fun setMessageValue(message: MensajeInicio, tag: String, value: String): MensajeInicio {
        when(findTag(MSG_TAGS, tag)) {
            TAG_MSG_NUM -> message.version = value
            TAG_MSG_TIPO -> message.tipo = value
            TAG_MSG_DIAS -> message.dias = value
            TAG_MSG_UPDATE -> message.mustUpdate = value
            TAG_MSG_OS -> message.os = Utilities.coarseInt(value, 0)
            TAG_MSG_TEXT -> message.mensaje = value
        }
        return message
    }

    // Index of the first tag contained in the given name, or -1
    private fun findTag(tagGroup: Array<String>, tag: String): Int {
        // Array order sets precedence: a name containing both "tipo" and "text" resolves to tipo,
        // at index 1.
        for (i in tagGroup.indices) {
            if (tag.contains(tagGroup[i])) {
                return i
            }
        }
        return -1
    }

    /**
     * An item is complete when its RME_TYPE ("tipo") row is read; that row adds the item and
     * starts a new one. The when branches are checked in order, so the first substring that
     * matches wins.
     */
    private fun buildMenuDerecho(c: Cursor, items: MutableList<ItemMenuDerecho>) {
        var item = ItemMenuDerecho()
        while (c.moveToNext()) {
            val name =  c.getString(c.getColumnIndexOrThrow("name"))
            val value =  c.getString(c.getColumnIndexOrThrow("value"))

            when {
                Config.VAL_ELEMENTO.equals(name, true) || name.contains("text") -> item.titulo = value
                name.contains(RME_TYPE) -> {
                    item.tipo = Integer.parseInt(value)
                    items.add(item)
                    item = ItemMenuDerecho()
                }
                name.contains(RME_CONTENT) -> item.contenido = value
                // This test must stay ahead of the RME_URL_ICON test, because "idicon" also
                // contains "icon" and would otherwise be stored as urlIcono.
                name.contains(RME_ID_ICON) -> item.idIcon = Integer.parseInt(value)
                name.contains(RME_URL_ICON) -> item.urlIcono = value
                name.contains(RME_POS) -> item.posicion = Integer.parseInt(value)
                name.contains("libre") -> item.libre = Utilities.coarseInt(value, 0) == 1
                // expOpenByDef is true only when the value is exactly OPEN ("1").
                name.contains(RME_EXP_OPEN_BY_DEF) -> item.expOpenByDef = OPEN == value
                name.contains(RME_EXP_MODULE_ID) -> item.expModuleId = value
            }
        }
    }

    /**
     * A red is complete when its url row is read. The exact VAL_RED name and any name containing
     * "text" both set nombre. A non-numeric idicon or inapp value throws, and getRedesSociales
     * catches it.
     */
    private fun buildRedesSociales(c: Cursor, redesSociales: MutableList<RedSocial>) {
        var red = RedSocial()
        while (c.moveToNext()) {
            val name =  c.getString(c.getColumnIndexOrThrow("name"))
            val value =  c.getString(c.getColumnIndexOrThrow("value"))

            when {
                Config.VAL_RED.equals(name, true) -> red.nombre = value
                name.contains("idicon") -> red.idIcon = Integer.parseInt(value)
                name.contains("inapp") -> red.inApp = Integer.parseInt(value)
                name.contains("package") -> red.packageApp = value
                name.contains("url") -> {
                    red.url = value
                    redesSociales.add(red)
                    red = RedSocial()
                }
                name.contains("text") ->  red.nombre = value
                name.contains("iconografia") -> red.iconografia = value
                name.contains("andpkg") -> red.andpkg = value
            }
        }
    }

    /**
     * The method reads the selected tag and the group it belongs to, then walks every "indice%"
     * row. A new Suburbana is created and added as soon as the nodegroup changes. Entries whose
     * group row differs from the selected group are removed again. If db is null, the !! throws,
     * the exception is caught here, and an empty list is returned.
     */
    private fun getSuburbanas(): List<Suburbana> {
        val suburbanas = ArrayList<Suburbana>()

        try {
            val suburbanaTag = getConfig(Config.VAL_SEL_SUBURBANA)
            val suburbanaGroup = getSuburbanaGroup(suburbanaTag)

            val c = db!!.query("Config", null, "name like ?", arrayOf("indice%"), null, null, "nodegroup, name")
            var s = Suburbana()
            var prevNode = ""
            var nodeGroup: String

            while (c.moveToNext()){
                nodeGroup = c.getString(c.getColumnIndexOrThrow("nodegroup"))
                val name = c.getString(c.getColumnIndexOrThrow("name"))
                val value = c.getString(c.getColumnIndexOrThrow("value"))

                // The comparison ignores case. Because rows are sorted by nodegroup, each group's
                // rows are consecutive, so one entry is built for each nodegroup.
                if (!prevNode.equals(nodeGroup, true)){
                  s = Suburbana()
                  suburbanas.add(s)
                  prevNode = nodeGroup
                }

                when {
                    // Every row matched the "indice%" prefix, so the plain "indice" name has to be
                    // tested by exact equality, and before the contains tests below. isSelected is
                    // true only when the value equals the configured tag, ignoring case.
                    name.equals("indice", true) -> {
                        s.isSelected = value.equals(suburbanaTag, true)
                        s.tag = value
                    }
                    name.contains("version") -> s.version = value
                    name.contains("theme") -> s.style = value
                    // The entry removed is s, which was added last when its nodegroup began. For
                    // example, with a selected group of "2", a row whose value is "3" removes that
                    // entry. Rows read later in the same nodegroup still write to the removed
                    // object, with no effect on the list.
                    name.contains("group") -> {
                        s.group = value
                        if(!value.equals(suburbanaGroup, true) && suburbanas.size>0) {
                            suburbanas.removeAt(suburbanas.size - 1)
                        }
                    }
                    name.contains("name") -> s.nombre = value
                }
            }
            c.close()
        } catch (e: Exception){
            Log.e(TAG, "getSuburbanas() Exception retrieving Suburbanas from Config ${e.message}")
        }

        return suburbanas
    }

    /**
     * Two lookups are made. The first finds the nodegroup of the "indice" row whose value is the
     * tag. The second finds, in that nodegroup, a row whose name matches "indice_%group"; in LIKE,
     * "_" matches one character and "%" matches any run of characters. The method returns "0" when
     * the second lookup finds nothing or a query throws.
     */
    private fun getSuburbanaGroup(suburbanaTag: String): String {
        var grupo = "0"
        try {
            val c = db!!.query("Config",
                    arrayOf("nodegroup"),
                    "value = ? AND name = ?",
                    arrayOf(suburbanaTag, "indice"), null, null, null)

            val group = if(c.moveToNext()) c.getString(0) else ""
            c.close()

            val c2 = db.query("Config",
                    arrayOf("value"),
                    "nodegroup = ? AND name like ?",
                    arrayOf(group, "indice_%group"), null, null, null)
            if(c2.moveToNext()){
                grupo = c2.getString(0)
            }
            c2.close()
        } catch (e: Exception){
            Log.e(TAG, "getSuburbanaGroup() Exception getting suburbana group ${e.message}")
        }

        return grupo
    }

    /**
     * Returns the first entry marked as selected. If none is marked, it returns a new default
     * Suburbana rather than null.
     */
    fun getSelectedSuburbana(): Suburbana {
        val lstSuburbanas = getSuburbanas()

        var suburbana = Suburbana()
        val size = lstSuburbanas.size
        for(i in 0 until size){
            val sub = lstSuburbanas[i]
            if(sub.isSelected){
                suburbana = sub
                break
            }
        }
        return suburbana
    }

    fun getMenuDerecho(): List<ItemMenuDerecho> {
        val lstMenu = ArrayList<ItemMenuDerecho>()

        if(db != null){
            try {
                val c = db.query("Config", null, "name Like ?", arrayOf("elemento%"), null, null, "nodegroup, name")
                // use closes the cursor even if buildMenuDerecho throws while parsing.
                c.use { buildMenuDerecho(it, lstMenu) }
            } catch (e: Exception){
                Log.e(TAG, "getmenuDerecho() Exception retrieving config ${e.message}")
            }
        }

        // Items are reordered by position even when the list is empty or the query failed.
        return orderRightMenu(lstMenu)
    }

    fun getPlecasAplicacion(): List<PlecaCineguia> {
        val lstPlecas = ArrayList<PlecaCineguia>()

        if(db != null){
            try {
                val c = db.query("Config", null, "name Like ?", arrayOf("plecas%"), null, null, "nodegroup, name")
                buildPlecasCineguia(c, lstPlecas)
                c.close()
            } catch (e: Exception){
                Log.e(TAG, "Exception retrieving config ${e.message}")
            }
        }

        return lstPlecas
    }

    /**
     * The exact VAL_PLECAS row is matched first and ignored, so it cannot fall into the contains
     * tests below. An entry is added when its url row is read.
     */
    private fun buildPlecasCineguia(c: Cursor, plecasCineguia: MutableList<PlecaCineguia>) {
        var plecaCineguia = PlecaCineguia()
        while (c.moveToNext()) {
            val name = c.getString(c.getColumnIndexOrThrow("name"))
            val value = c.getString(c.getColumnIndexOrThrow("value"))

            when {
                Config.VAL_PLECAS.equals(name, true) -> {
                }
                name.contains("id") -> plecaCineguia.id = Integer.parseInt(value)
                name.contains("pack") -> plecaCineguia.pack = value
                name.contains("url") -> {
                    plecaCineguia.url = value
                    plecasCineguia.add(plecaCineguia)
                    plecaCineguia = PlecaCineguia()
                }
            }
        }
    }

    /**
     * The list is pre-filled with placeholders so that orderRightMenu can assign items by index
     * with set.
     */
    private fun getListMenuDerecho(size: Int): MutableList<ItemMenuDerecho> {
        val list = ArrayList<ItemMenuDerecho>()

        for(i in 0 until size){
            list.add(ItemMenuDerecho())
        }

        return list
    }

    fun getTutorial(): List<Tutorial> {
        val list = ArrayList<Tutorial>()
        if(db != null){
            try {
                val c = db.query("Config", null, "name Like ?", arrayOf("mensaje%"), null, null, "nodegroup, name")
                c.use { buildTutorial(it, list) }
            } catch (e: Exception){
                Log.e(TAG, "gettutorial() Exception retrieving config ${e.message}")
            }
        }

        return list
    }

    fun getMensajes(): List<MensajeInicio> {
        val list = ArrayList<MensajeInicio>()
        try {
            // Only name and value are selected, which is all buildMensajes reads. A null db throws
            // at !!, and the exception is caught below.
            val c = db!!.query("Config", arrayOf("name", "value"), "name Like ?", arrayOf(Config.VAL_ALERTAS+WC), null, null, "nodegroup, name")
            buildMensajes(list, c)
            c.close()
        } catch (e: Exception){
            Log.e(TAG, "getmensajes() Exception retrieving config ${e.message}")
        }
        return list
    }

    fun getRedesSociales(): List<RedSocial> {
        val list = ArrayList<RedSocial>()

        if(db != null){
            try {
                val c = db.query("Config", null, "name Like ?", arrayOf("red%"), null, null, "nodegroup, name")
                buildRedesSociales(c, list)
                c.close()
            } catch (e: Exception){
                Log.e(TAG, "getredesSociales() Exception retrieving config ${e.message}")
            }
        }

        return list
    }

    /**
     * Each item is placed at the index given by its posicion. A position at or beyond the list
     * size is dropped and leaves a placeholder. For example, A (pos 2), B (pos 0) and C (pos 5)
     * give [B, placeholder, A]. When two items share a position, the later one overwrites the
     * earlier.
     */
    private fun orderRightMenu(lstMenu: MutableList<ItemMenuDerecho>): List<ItemMenuDerecho> {
        val menuOrdenado = getListMenuDerecho(lstMenu.size)
        var itemMenu: ItemMenuDerecho
        val size = lstMenu.size
        for(i in 0 until size){
            itemMenu = lstMenu[i]
            if(itemMenu.posicion < lstMenu.size){
                menuOrdenado[itemMenu.posicion] = itemMenu
            }
        }
        return menuOrdenado
    }

    /**
     * Builds a map from consecutive pairs of rows, relying on the nodegroup and name sort order.
     * For example, values "10" then "abc" give map["abc"] = "10". An odd final row is ignored, and
     * a repeated key keeps the last value.
     */
    fun getIdfps(): HashMap<String, String> {
        val idfpIdexpMap = HashMap<String, String>()
        val col_value = "value"

        try {
            val c = db!!.query("Config", arrayOf("name", col_value), "name Like ?", arrayOf(Config.VAL_IDFPIS + WC), null, null, "nodegroup, name")
            val value_idx = c.getColumnIndex(col_value)
            var firstValue : String? = null

            // Rows come in pairs: the first value maps to the key given by the second
            while(c.moveToNext()){
                if(firstValue == null){
                    firstValue = c.getString(value_idx)
                } else {
                    val secondValue: String = c.getString(value_idx)
                    idfpIdexpMap[secondValue] = firstValue
                    firstValue = null
                }
            }
            c.close()
        } catch (e: Exception){
            Log.e(TAG, "getIdfps() ${e.message}")
        }

        return idfpIdexpMap
    }

    /**
     * The "idcx" test comes before the "id" test because "idcx" also contains "id". Once an id row
     * equals siteIndex, the flag is set, and the next idcx row's value is returned. For example,
     * rows id=5, idcx=A, id=7, idcx=B with siteIndex "7" return "B". The method returns "" when no
     * row matches.
     */
    fun getCXSitesId(siteIndex: String): String {
        var idcx: String = ""

        try {
            val c = db!!.query("Config", null, "name Like ?", arrayOf(Config.CX_SITES_ID + WC), null, null, "nodegroup, name")
            var flag = false

            while(c.moveToNext()){
                val name = c.getString(c.getColumnIndexOrThrow("name"))
                val value = c.getString(c.getColumnIndexOrThrow("value"))

                if(name.contains("idcx")){
                    Log.i(TAG, " getCXSitesId() idcx: $value")
                    if(flag){
                        idcx = value
                        break
                    }
                }else if(name.contains("id")) {
                    Log.i(TAG, " getCXSitesId() plazaid: $value")
                    if(value == siteIndex) {
                        flag = true
                    }
                }
            }
            c.close()
        } catch (e: Exception){
            Log.e(TAG, "Exception retrieving getCXSitesId(): ${e.message}")
        }

        return idcx
    }

    /**
     * An id row starts a new entry. Either the exact "fototienda_sub" name or a name containing
     * "text" sets the name and adds the current entry.
     */
    fun getOpcionesFototienda(): List<FototiendaSuburbana> {
        val fototienda = ArrayList<FototiendaSuburbana>()
        try {
            val c = db!!.query("Config", null, "name Like ?", arrayOf(Config.VAL_OPCIONESFOTOTIENDA+WC), null, null, "nodegroup, name")
            var fot = FototiendaSuburbana()
            while (c.moveToNext()){
                val name = c.getString(c.getColumnIndexOrThrow("name"))
                val value = c.getString(c.getColumnIndexOrThrow("value"))

                if ("fototienda_sub".equals(name, true)) {
                    fot.name = value
                    fototienda.add(fot)
                }
                else if (name.contains("id")) {
                    fot = FototiendaSuburbana()
                    fot.id = value
                }
                else if (name.contains("text")) {
                    fot.name = value
                    fototienda.add(fot)
                }
            }
            c.close()
        }catch(e: Exception) {
            Log.e(TAG, "getOpcionesFototienda() Exception retrieving opciones fototienda ${e.message}")
        }
        return fototienda
    }

    /**
     * Does nothing and returns false when db is null or the list is null or empty. Otherwise it
     * deletes only the rows with persist 0, so rows saved as persistent survive the refresh, and
     * then inserts each ContentValues as given.
     */
    fun saveConfigs(container: List<ContentValues>?): Boolean {
        if(this.db != null && container != null && container.size>0){
            try {
                db.delete("Config", "persist = ? ", arrayOf("0"))
                val size = container.size
                for(i in 0 until size) {
                    with(container[i]) {
                        db.insert("Config", null, this)
                    }
                }
                return true
            } catch (e: Exception){
                Log.e(TAG, "saveAdConfigs() ${e.message}")
            }
        }

        return false
    }

    /**
     * This is a prefix match ordered by name, so the shortest matching name usually comes first.
     * For example, "abc" matches both "abc" and "abcd", and "abc" is returned. The method returns
     * "" when nothing matches. Only SQLiteException is caught here.
     */
    fun getConfig(parameter: String): String {
        var result = ""

        if (db != null && !Utilities.isNullorEmpty(parameter)) {
            try {
                val cursor = db.query("Config", arrayOf("value"),
                        "name LIKE ? ", arrayOf(parameter + WC), null, null, "name")
                if (cursor.moveToNext())
                    result = cursor.getString(0)
                cursor.close()
            } catch (e: SQLiteException) {
                Log.e(TAG, "getConfig() Exception retrieving config ${e.message}")
            }

        }

        return result
    }

    /**
     * Updates the row when one with this exact name exists, and inserts it otherwise. The
     * existence check runs before the transaction begins. endTransaction in finally commits only
     * when setTransactionSuccessful was reached, so a failed write rolls back and the method
     * returns false.
     */
    fun saveConfig(name: String?, value: String, persist: Boolean): Boolean {
        if (db != null && db.isOpen && !Utilities.isNullorEmpty(name)) {
            var cursor: Cursor? = null

            try {
                cursor = db.query("Config", arrayOf("name"),
                        "name = ? ", arrayOf(name), null, null, null)

                db.beginTransaction()

                if (cursor.count > 0){
                    db.update("Config", getConfigCV(name, value, persist),
                            "name = ? ", arrayOf(name))
                } else {
                    db.insert("Config", null, getConfigCV(name, value, persist))
                }

                cursor.close()

                db.setTransactionSuccessful()
                return true
            } catch (e: Exception) {
                Log.e(TAG, "saveConfig() Exception saving config ${e.message}")
            } finally {
                db.endTransaction()
            }

        }
        return false
    }

    /**
     * persist is stored as 1 or 0, matching the "0" that saveConfigs deletes on, and nodegroup is
     * always 0.
     */
    private fun getConfigCV(name: String?, value: String, persist: Boolean): ContentValues {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("value", value)
        cv.put("persist", if (persist) 1 else 0)
        cv.put("nodegroup", 0)
        return cv
    }

    companion object {

        private const val TAG = "ConfigsDAO"

        /**
         * The position of each string must equal its TAG_MSG_* constant, because findTag returns
         * array indices.
         */
        private val MSG_TAGS = arrayOf("num", "tipo", "url", "dias", "update", "os", "text")
        private const val TAG_MSG_NUM = 0
        private const val TAG_MSG_TIPO = 1
        private const val TAG_MSG_URL = 2
        private const val TAG_MSG_DIAS = 3
        private const val TAG_MSG_UPDATE = 4
        private const val TAG_MSG_OS = 5
        private const val TAG_MSG_TEXT = 6

        /**
         * Appended to a name to turn an exact LIKE into a prefix match.
         */
        private const val WC = "%"
        private const val TAG_VERSION = "version"
        /**
         * The only value that enables expOpenByDef.
         */
        private const val OPEN = "1"

        //Menu derecho
        private const val RME_TYPE = "tipo"
        private const val RME_TEXT = "text"
        private const val RME_CONTENT = "contenido"
        private const val RME_POS = "pos"
        private const val RME_ID_ICON = "idicon"
        private const val RME_URL_ICON = "icon"
        private const val RME_EXP_OPEN_BY_DEF = "expDef"
        private const val RME_EXP_MODULE_ID = "idexp"
    }
}
