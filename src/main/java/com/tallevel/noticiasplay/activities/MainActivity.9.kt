package com.tallevel.noticiasplay.activities

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.github.amlcurran.showcaseview.ShowcaseView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.fragments.EdicionImpresaFragment
import com.tallevel.noticiasplay.fragments.MenuFragment
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.fragments.PortadaOpinionFragment
import com.tallevel.noticiasplay.fragments.PortadaPagerFragment
import com.tallevel.noticiasplay.nav.LeftMenu
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.preferences.GPreferences
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import java.util.Locale
import kotlin.jvm.JvmStatic

// Members used here but declared elsewhere in this class:
//   private fun getPopInclusive(): Boolean
//   override fun onBackPressed()
//   fun updateMenuImages()
//   internal fun updateModule(module: Int)
//   private fun updateMenuText(module: Int)
//   private fun showMenuModules(showMainMenu: Boolean)
//   private fun openSection(s: SeccionLite)
//   private fun setHitIS3Portada(sl: SeccionLite)
class MainActivity : ParentActivity(), View.OnClickListener,
        RightMenuAdapter.RightMenuListener {

    private var currentPortada = 1
    private var currentModule = 1
    private var sectionsOpen = false
    private var lastLevelOnBackstack: String = ""
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toolbar: Toolbar
    private var menuListener: ActionBar.OnMenuVisibilityListener? = null
    private var snackbar: Snackbar? = null
    private var popInclusive = false
    private lateinit var secondaryTitle: TextView


    fun openEdicionImpresa(cameFromScheme: Boolean, nombreSeccion: String?) {
        sectionsOpen = false
        setMainView(
            EdicionImpresaFragment.newInstance(cameFromScheme, nombreSeccion),
            "homeSecondary",
            "ImpresaFragment"
        )
        updateModule(2)
        hideToolbarOnScroll(true)
        Utils.sendInfostats(applicationContext, "42", "DesarrolloMovil_56", null)
    }
    fun getIdPortadaPrincipal(idModulo: Int): Int {
        val dataManager = Utils.getDataManager(applicationContext)
        var idPortada = Utilities.coarseInt(dataManager.getConfig(when (idModulo) {
            1 -> Config.ID_PORTADA_TR
            4 -> Config.ID_PORTADA_PARA_TI
            else -> Config.ID_PORTADA_PLAY
        }), 0)

        // A missing or non-numeric config value coarsens to 0, so the module's first section
        // becomes its main portada.
        if (idPortada == 0) {
            idPortada = dataManager.getFirstIdSeccion(idModulo)
        }
        return idPortada
    }

    fun hideToolbarOnScroll(hideToolbar: Boolean) {

        val params = toolbar!!.layoutParams as AppBarLayout.LayoutParams
        if (hideToolbar) {
            // The toolbar scrolls away with content, returns on any upward scroll and snaps fully
            // shown or hidden. NO_SCROLL pins it.
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        } else {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
        }

        // Reassigning the params makes the new scroll flags take effect.
        toolbar!!.layoutParams = params
    }

    fun showSnackBar(message: String?, time: Int, showCustom: Boolean) {
        // A null message shows an empty bar. Only the latest snackbar is kept, so dismissSnackbar
        // affects just that one.
        snackbar = Snackbar.make(findViewById<View>(R.id.main_content), message ?: "", time)
        if (showCustom) {
            val sbView = snackbar!!.view
            val textView = sbView!!.findViewById<TextView>(R.id.snackbar_text)
            textView?.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        if (snackbar != null) {
            snackbar!!.show()
        }
    }

    fun dismissSnackbar() {
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }
    }

    fun quit() {
        super.finish()
        App.KillApp()
    }

    fun setSecondaryTitle(title: String) {
        secondaryTitle.text = title.uppercase(Locale.getDefault())
    }

    fun setCurrentPortada(idPortada: Int) {
        currentPortada = idPortada
    }

    fun openLeftMenu(id: Int) {
        if (LeftMenu.disable) return

        val fragmentManager = supportFragmentManager
        // Acts as a toggle: when the menu is already shown, a back press closes it.
        if (fragmentManager.findFragmentByTag("MenuFragment") == null) {
            sectionsOpen = true
            loadFragment(
                MenuFragment.newInstance(), R.id.main_frame,
                "MenuFragment", true, "homeTertiary")
        } else {
            onBackPressed()
        }
        updateMenuImages()
        updateMenuText(currentModule)
    }

    fun showMenuImpresa(
        show: Boolean, showArticleView: Boolean, enableText: Boolean,
        listener: View.OnClickListener?
    ) {
        if (findViewById<View>(R.id.MainMenu_lyt_tiempoRealMenu) != null) {
            // Inverted: show == true hides the tiempo real menu. Nothing changes when that view is
            // absent from the layout.
            findViewById<View>(R.id.MainMenu_lyt_tiempoRealMenu).visibility =
                    if (show) View.GONE else View.VISIBLE

            if (showArticleView) {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            } else {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
            }
        }
    }


    fun setOnMenuVisibility(menuListener: ActionBar.OnMenuVisibilityListener?) {
        this.menuListener = menuListener
    }

    fun showHeader(show: Boolean) {
        Log.e(TAG, "Esconde/muestra menu! showHeader($show)")
        if (findViewById<View>(R.id.toolbar) != null) {
            findViewById<View>(R.id.toolbar).visibility =
                if (show) View.VISIBLE else View.GONE
        }
    }

    private fun loadFragment(
        frag: Fragment?, idContainer: Int, tag: String?,
        addToAckstack: Boolean, tagForB: String? = null)
    {
        // A layout without the container, or a null fragment, leaves the back stack and
        // lastLevelOnBackstack untouched.
        if (frag == null || findViewById<View>(idContainer) == null) {
            Log.e(TAG, "loadFragment: can't load, fragment or container null")
            return
        }

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(idContainer, frag!!, tag)
        if (addToAckstack) {
            transaction.addToBackStack(tagForB)
            lastLevelOnBackstack = tagForB?:""
        }
        // commitAllowingStateLoss lets this run after the state is saved, but such a transaction
        // is not restored with the activity.
        transaction.commitAllowingStateLoss()
    }

    private fun loadFragment(fragmentName: String?, idContainer: Int, tag: String?,
                             addToAckstack: Boolean, tagForB: String? = null) {
        var frag: Any? = null
        if (Utilities.isNullorEmpty(fragmentName)) {
            Log.e(TAG, "loadFragment: can't load, fragment or container null")
            return
        }
        if (findViewById<View>(idContainer) == null) {
            Log.e(TAG, "loadFragment: can't load, fragment or container null")
            return
        }

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        try {
            // Class.forName plus newInstance needs a public no-argument constructor, and the class
            // must extend Fragment for the cast.
            frag = Class.forName(fragmentName).newInstance()
            transaction.replace(idContainer, frag as Fragment, tag)
        } catch (e: InstantiationException) {
            Log.w(TAG, "IE loading fragment $fragmentName")
        } catch (e: IllegalAccessException) {
            Log.w(TAG, "IAE loading fragment $fragmentName")
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "CNFE loading fragment $fragmentName")
        }

        // This overload names the back stack entry after tag, not tagForB.
        if (addToAckstack) {
            transaction.addToBackStack(tag)
            lastLevelOnBackstack = tagForB?:""
        }
        transaction.commit()
    }

    /**
     * Scans from the bottom of the stack and returns the first entry with that name, or null when
     * none matches.
     */
    private fun getBackstackIdByName(name: String): Int? {
        var id: Int? = null
        var i = 0
        while (i < supportFragmentManager.backStackEntryCount && id == null) {
            if (supportFragmentManager.getBackStackEntryAt(i).name == name) {
                id = supportFragmentManager.getBackStackEntryAt(i).id
            }
            i++
        }

        return id
    }

    /**
     * Each view level decides how much of the back stack survives before the new fragment is
     * pushed under the name viewLevel. "homePrimary" clears the primary entry and everything above
     * it. "homeSecondary" pops back to the primary entry but keeps it. "homeTertiary" may keep a
     * secondary entry. Any other level, such as "homeQuaternary", pops nothing and just stacks.
     */
    fun setMainView(fr: Fragment?, viewLevel: String, tag: String? = null) {
        var frLvl: String? = null
        var inclusive = 0

        try {
            val fragmentManager = supportFragmentManager
            if (fr != null) {
                when (viewLevel) {
                    "homePrimary" -> {
                        frLvl = "homePrimary"
                        inclusive = FragmentManager.POP_BACK_STACK_INCLUSIVE
                    }
                    "homeSecondary" -> {
                        frLvl = "homePrimary"
                    }
                    "homeTertiary" -> {
                        frLvl = "homePrimary"
                        // Keep the secondary level when it sits right above the primary one
                        if (fragmentManager.backStackEntryCount > 1) {
                            if ("homeSecondary" == fragmentManager.getBackStackEntryAt(1).name) {
                                frLvl = "homeSecondary"
                            }
                        }
                    }
                }
                if (frLvl != null) {
                    // A level name absent from the back stack makes this pop a no-op. The fragment
                    // is still loaded.
                    fragmentManager.popBackStack(frLvl, inclusive)
                }
                loadFragment(fr, R.id.main_frame, tag, true, viewLevel)
            }

        } catch (ise: IllegalStateException) {
            Log.e(TAG, "ISE setting main view ${ise.message}")
        }

    }

    /**
     * Returns true only when a named entry was found and popped. A null name pops just the top
     * entry and still returns false.
     */
    private fun popBackstack(fragmentManager: FragmentManager,
                             name: String? = null): Boolean {
        if (name == null) {
            fragmentManager.popBackStack()
        } else {
            val backstackId = getBackstackIdByName(name)
            backstackId?.let {
                // 1 is the value of FragmentManager.POP_BACK_STACK_INCLUSIVE, so a true
                // getPopInclusive() also removes the matched entry.
                fragmentManager.popBackStack(it, if (getPopInclusive()) 1 else 0)
                return true
            }
        }
        return false
    }

    fun goHome() {
        showMenuModules(true)
        // Flag 0 keeps the "homePrimary" entry and removes only what lies above it.
        supportFragmentManager.popBackStack("homePrimary", 0)
        loadPortadaPrincipal(currentModule)
    }

    fun loadPortadas(idPortada: Int, idModulo: Int) {
        sectionsOpen = false
        findViewById<View>(R.id.back).visibility = View.VISIBLE
        selectSection(idPortada)
        currentPortada = idPortada
        val fr = supportFragmentManager.findFragmentByTag(PortadaPagerFragment.TAG) as PortadaPagerFragment?

        if (fr != null) {
            fr.selectPortada(applicationContext, idPortada, idModulo)
        } else {

            val instance = PortadaPagerFragment.getInstance(idPortada, idModulo)

            if (idModulo == 1) {
                setMainView(instance, "homeSecondary")
            } else {
                setMainView(instance, "homeTertiary")
            }

        }
    }

    fun loadPortada(idModulo: Int, idPortada: Int, urlFeed: String?, nombre: String?) {
        val refreshLeftMenu = idModulo != 4
        sectionsOpen = false
        val dataManager = Utils.getDataManager(this)
        // Maps the module id to the id getSeccionesLite expects: 1 stays 1, 3 becomes 2, and
        // anything else becomes 4.
        val module = when (idModulo) {
            1 -> 1
            3 -> 2
            else -> 4
        }

        // Sections of the module open in the in-app pager. An unknown idPortada opens in a
        // separate PortadaActivity.
        for (sl in dataManager.getSeccionesLite(module, refreshLeftMenu, false)) {
            if (sl.id == idPortada) {
                loadPortadas(idPortada, idModulo)
                return
            }
        }
        PortadaActivity.openPortada(this, idPortada, urlFeed, nombre)
    }

    fun loadPortadaPrincipal(idModulo: Int) {
        showMenuModules(true)
        val dataManager = Utils.getDataManager(applicationContext)
        val idPortadaPrincipal = getIdPortadaPrincipal(idModulo)
        val sl = dataManager.getSeccionLite(idPortadaPrincipal)
        if (sl != null) {
            val id = sl.id
            // feedUrl must be non-null here, or the cast throws.
            val fragment = PortadaFragment.getInstance(id, sl.feedUrl as String, true)
            setOnMenuVisibility(fragment.menuListener)
            // The main portada replaces main_frame without a back stack entry, so it is never
            // popped by level names.
            loadFragment(fragment, R.id.main_frame, PortadaFragment.TAG, false)
            hideToolbarOnScroll(true)
            selectSection(id)
            currentPortada = id
            updateModule(idModulo)
            setHitIS3Portada(sl)

        } else {
            showSnackBar(getString(R.string.msg_esperar), Snackbar.LENGTH_SHORT, false)
            Log.e(TAG, "loadPortadaPrincipal(): portada not found for ids $idPortadaPrincipal | $idModulo")
        }
    }


    fun updateViewsForModulo(idModulo: Int, seccionLite: SeccionLite? = null) {
        hideToolbarOnScroll(true)
        findViewById<View>(R.id.back).visibility = View.GONE
        findViewById<TextView>(R.id.secondary_title).text = ""
        if (seccionLite != null) {
            selectSection(seccionLite.id)
            currentPortada = seccionLite.id
            setHitIS3Portada(seccionLite)

        }
        updateModule(idModulo)

    }

    fun loadPortadaWithScheme(url: String?) {
        // A missing or non-numeric "id" parameter yields 0, which then goes through the lookup
        // like any other id.
        val idPortada = Utilities.coarseInt(Utilities.getQueryString(url, "id"), 0)
        val dataManager = Utils.getDataManager(this)
        val s = dataManager.getSeccion(idPortada)
        if (s != null) {
            val moduloSeccion =
                if (s.tipoPortada == 10000) {
                    1
                } else {
                    3
                }
            val idPortadaMoudlo = getInstance().getIdPortadaPrincipal(moduloSeccion)

            // Deep-linking to the module's own main portada goes home rather than stacking a
            // second copy of it.
            if (idPortadaMoudlo == s.id) {
                goHome()
            } else {
                getInstance().loadPortadas(s.id, moduloSeccion)
            }
        } else {
            // With no matching section, the link's "feedurl" and "nombre" parameters feed the
            // standalone portada.
            val url2 = Utilities.getQueryString(url, "feedurl")
            val title = Utilities.getQueryString(url, "nombre")
            PortadaActivity.openPortada(this, idPortada, url2, title)
        }
    }

    fun loadPortadaOpinion(idPortada: Int, feedUrl: String?, showUpArrow: Boolean) {

        if (!Utilities.isNullorEmpty(feedUrl)) {
            val instance = PortadaOpinionFragment.getInstance(idPortada, feedUrl)
            if (showUpArrow) {
                setMainView(instance, "homeTertiary")
            } else {
                setMainView(instance, "homeQuaternary")
            }
        }
    }

    fun selectSection(idSeccion: Int) {
        val leftMenu = LeftMenu.getInstance()
        leftMenu?.selectSection(idSeccion)
    }

    fun openSectionFromOutside(s: SeccionLite?) {
        if (s != null) {
            openSection(s)
        }
        // The drawer closes even when s is null.
        drawerLayout.closeDrawer(Gravity.START)
    }

    internal fun updateArrowTutorial(scv: ShowcaseView, position: Int) {
    }

    companion object {

        private const val TAG = "MainActivity"

        @JvmStatic
        fun shouldUpdateData(ctx: Context?): Boolean {

            var updateData = true
            val updateData1 = GPreferences.getUpdateData(ctx)
            // Only the value 1 restricts updates to Wi-Fi, and then ctx must be non-null. Any
            // other value always allows updating.
            if (updateData1 == 1) {
                updateData = Connectivity.isConnectedWifi(ctx!!)
            }

            return updateData
        }

        private lateinit var instance: MainActivity
        fun setInstance(classInstance: MainActivity) {
            instance = classInstance
        }
        /**
         * Throws UninitializedPropertyAccessException if called before setInstance.
         */
        fun getInstance(): MainActivity {
            return instance
        }
        fun openSection(s: SeccionLite?) {
            if (s != null) {
                getInstance().openSectionFromOutside(s)
            }
        }


    }
}
