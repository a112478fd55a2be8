package com.tallevel.noticiasplay.activities

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.github.amlcurran.showcaseview.ShowcaseView
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.fragments.EdicionImpresaFragment
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.fragments.PortadaPagerFragment
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import java.util.Locale

class MainActivity : ParentActivity(), View.OnClickListener, RightMenuAdapter.RightMenuListener
{
	companion object
	{
		// Reading this before it has been assigned throws UninitializedPropertyAccessException.
		@JvmStatic lateinit var instance :MainActivity
		// Tutorial dots are built from the buttons in this list that are currently visible.
		private val MENU_BUTTONS = intArrayOf(R.id.menu_images_home, R.id.menu_images_portada, R.id.menu_images_impresa, R.id.menu_images_mas)
	}

	private var indexTutorial = 0
	private var disableClicks = false
	private var popInclusive = false
	private var sectionsOpen = false
	private var currentModule = 0

	private fun openSection(s: SeccionLite)
	{
		sectionsOpen = false
		updateMenuImages()
		updateMenuText(currentModule)
		val idSeccion = s.id
		// A section with no feed URL falls through to the else branch and loads as a normal
		// section.
		val feedUrl = s.feedUrl ?: ""
		val nombreSeccion = s.name
		val fm = supportFragmentManager

		Log.d("MainActivity", "seccion: $s")

		when
		{
			// This prefix check is case-sensitive, unlike the other schemes, which are lowercased
			// before matching.
			feedUrl.startsWith("gr://edimpresa") -> openEdicionImpresa(true, Utilities.getQueryString(feedUrl, "seccion"))
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://navegador") ->
			{
				val source = Utilities.getQueryString(feedUrl, "source")!!
				WebviewActivity.openWeb(source, this, true, true)
			}
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://portada") ->
			{
				loadPortadaWithScheme(feedUrl)
			}
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://radio") -> instance.openContent(1, "com.tallevel.noticiasplay.activities.RadioActivity", "Radio Reforma", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://buscador") ->
				instance.openContent(2, "com.tallevel.noticiasplay.fragments.SearchFragment", "Búsquedas", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://alertas") -> instance.openContent(1,"com.tallevel.noticiasplay.activities.PushActivity", "Alertas", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://escuchar") -> instance.openContent(1,"com.tallevel.noticiasplay.activities.NoticiasAudioActivity", "Escuchar Notas", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://fototienda") -> instance.openContent(1,"com.tallevel.noticiasplay.activities.FototiendaActivity", "Fototienda", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://configurar") -> {
				val configuracion = Utilities.getQueryString(feedUrl, "id")
				if (configuracion != "" && configuracion == "publicidad") {
					instance.openContent(1,"com.tallevel.noticiasplay.activities.PublicidadActivity","Configuración Publicidad",
							null
					)
				} else {
					instance.openContent(1,"com.tallevel.noticiasplay.activities.SettingsActivity","Configuración", null)
				}
			}
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://micarpeta") -> instance.openContent(1,"com.tallevel.noticiasplay.activities.MiCarpetaActivity","Favoritos", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://ayuda") -> instance.openContent(8,"com.tallevel.noticiasplay.activities.SettingsActivity","Ayuda", null)
			else ->
			{
				// In module 2 the section opens inside the existing ImpresaFragment, and the back
				// stack is popped instead of loading new portadas.
				if (currentModule == 2)
				{
					val fragment = fm.findFragmentByTag("ImpresaFragment")
					if (fragment is EdicionImpresaFragment) fragment.showSeccion(idSeccion, nombreSeccion as String)
					popInclusive = true
					fm.popBackStack()
				}
				else
				{
					// Choosing the module's own main portada navigates back instead of reloading
					// it. Module 4 is exempt and always reloads.
					if (idSeccion == getIdPortadaPrincipal(currentModule) && currentModule != 4)
					{
						if (currentModule == 1) goHome()
						else onBackPressed()
						// Skips loadPortadas, since navigation has already happened.
						return
					}
					loadPortadas(idSeccion, currentModule)
				}
			}
		}
	}

	private fun switchModoTexto() {
		val dm = Utils.getDataManager(this)
		// Only a stored "1" counts as on, so a missing value is treated as off and this first
		// toggle turns it on.
		val modoTxto = "1" != dm.getConfig(Config.MODO_TEXTO)
		dm.saveConfig(Config.MODO_TEXTO, if (modoTxto) "1" else "0", true)
		val fragments = supportFragmentManager.fragments
		// Only visible fragments are switched. Hidden ones keep their current mode.
		for (f in fragments) {
			if (f.isVisible) {
				if (f is PortadaFragment) {
					f.readerModeEnabled(modoTxto)
				} else if (f is PortadaPagerFragment) {
					f.reloadAdapter(modoTxto)
				}
			}
		}
	}

	private fun switchNightMode() {
		val dm :DataBaseManager = Utils.getDataManager(this)
		// An unset value defaults to "1", so the first toggle turns night mode off.
		val modoNocturno :Boolean = "1" != dm.getConfig(Config.MODO_NOCTURNO, "1")

		dm.saveConfig(Config.MODO_NOCTURNO, if (modoNocturno) "1" else "0", true)

		// The setting is still saved when no PortadaFragment is present. Only the live update is
		// skipped.
		val portadaFragment :PortadaFragment = supportFragmentManager.findFragmentByTag(PortadaFragment.TAG) as PortadaFragment? ?: return

		portadaFragment.nightModeEnabled(modoNocturno)
	}

	fun updateTutorialDot(dotContainer :ViewGroup?,index :Int) {
		if (dotContainer == null) return
		// An index outside the child range leaves every dot in the default style.
		for (i in 0 until dotContainer.childCount) {
			val background = if (i == index) {
				R.drawable.tutorial_selected_dot
			} else {
				R.drawable.tutorial_default_dot
			}
			dotContainer.getChildAt(i).background = ContextCompat.getDrawable(dotContainer.context, background)
		}
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	private fun buildTutorialButton(resImage :Int, isPortrait :Boolean) :AppCompatImageView {
		val act = this
		val result = AppCompatImageView(act)
		val size = Utils.dpToPx(48.0, act)
		val lp = RelativeLayout.LayoutParams(size, size)
		// The button sits on the left in portrait and on the right in landscape, with a 20dp
		// margin on that side.
		lp.addRule(if (isPortrait) RelativeLayout.ALIGN_PARENT_LEFT else RelativeLayout.ALIGN_PARENT_RIGHT)
		val margin = (Screen.getDensidad(act) * 20).toInt()
		lp.setMargins(if (isPortrait) margin else 0, margin, if (isPortrait) 0 else margin, margin)
		result.layoutParams = lp
		result.setImageResource(resImage)
		return result
	}

	// Arrow pointing at a tutorial target; horizontalPos is shifted so the arrow tip lines up with it
	@SuppressLint("UseCompatLoadingForDrawables")
	private fun buildPointerArrow(indexTutorial :Int, horizontalPos :Int) :AppCompatImageView {
		var x :Int = horizontalPos
		val act :MainActivity = this
		val result = AppCompatImageView(act)
		var dimenArrow = Utils.dpToPx(48.0, act)
		val lp = RelativeLayout.LayoutParams(dimenArrow, dimenArrow)
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
		val verticalMargin = (Screen.getDensidad(act) * 80).toInt()
		val drawable :Int


		// For indices 0 and 3 the arrow's left edge sits at horizontalPos. For 2 and 5 it shifts
		// left by the full width, so the right edge lands there. For 1, 4 and any other index it
		// shifts by half the width, centring the tip. For example, if 48dp is 96px, a centred
		// arrow at 300 gets a left margin of 252.
		if (indexTutorial == 0)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			drawable = R.drawable.ic_tut_arrow_left
		}
		else if (indexTutorial == 1)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			drawable = R.drawable.ic_tut_arrow_center
			dimenArrow /= 2

			x -= dimenArrow
		}
		else if (indexTutorial == 2)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			drawable = R.drawable.ic_tut_arrow_right

			x -= dimenArrow
		}
		else if (indexTutorial == 3)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			drawable = R.drawable.ic_tut_arrow_left_bottom
		}
		else if (indexTutorial == 4)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			drawable = R.drawable.ic_tut_arrow_center_bottom

			dimenArrow /= 2
			x -= dimenArrow
		}
		else if (indexTutorial == 5)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			drawable = R.drawable.ic_tut_arrow_right_bottom

			x -= dimenArrow
		}
		else
		{
			// Any other index keeps only the ALIGN_PARENT_TOP rule set above.
			drawable = R.drawable.ic_tut_arrow_center

			dimenArrow /= 2
			x -= dimenArrow
		}

		lp.setMargins(x, verticalMargin, 0, verticalMargin)
		result.layoutParams = lp
		result.setImageResource(drawable)
		result.tag = "Tutorial_arrow"
		return result
	}

	private fun setStepperPosition(stepper: View?) {
		val p = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		)
		// In landscape the stepper sits at the bottom, 40dp up. In portrait it is centred with a
		// 16dp top margin.
		if (Screen.isLandscape(this)) {
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			p.setMargins(
				0,
				0,
				0,
				(40 * resources.displayMetrics.density).toInt()
			)
		} else {
			p.addRule(RelativeLayout.CENTER_IN_PARENT)
			p.setMargins(
				0,
				(16 * resources.displayMetrics.density).toInt(),
				0,
				0
			)
		}
		p.addRule(RelativeLayout.CENTER_HORIZONTAL)
		stepper?.layoutParams = p
	}

	private fun dismissTutorial(showcaseView :ShowcaseView) {
		updateModule(1)
		showcaseView.hide()
		// -1 marks the tutorial as no longer running.
		indexTutorial = -1
		disableClicks = false
		hideToolbarOnScroll(true)
	}

	// One dot per visible menu button
	private fun buildTutorialDots(parent :ViewGroup?) :LinearLayout? {
		val visibleButtons = MENU_BUTTONS.filter { findViewById<View>(it).visibility == View.VISIBLE }
		var result :LinearLayout? = null
		// Returns null when there is no parent. The parent only supplies the context, and the dots
		// are not attached to it.
		if (parent != null) {
			result = LinearLayout(parent.context).apply {
				layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
				for (l in visibleButtons) {
					addView(layoutInflater.inflate(R.layout.view_tutorial_dot, this, false))
				}
			}
		}
		return result
	}

	// Offers the other apps able to open the intent's data, leaving this app out
	private fun forwardToBrowser(i: Intent) {
		val intent = Intent()
		intent.action = Intent.ACTION_VIEW
		intent.setDataAndType(i.data, i.type)
		// Resolves against a bare ACTION_VIEW for the same data and type, then drops this app's
		// own handlers.
		val list = packageManager.queryIntentActivities(intent, 0)
		val forwardList = ArrayList<Intent>()
		for (resolveInfo in list) {
			val currentPackage = resolveInfo.activityInfo.packageName
			if (currentPackage != applicationContext.packageName) {
				val forwardIntent = Intent(Intent.ACTION_VIEW)
				forwardIntent.setDataAndType(intent.data, intent.type)
				forwardIntent.setPackage(intent.getPackage())
				// The explicit component pins each choice to one resolved activity.
				forwardIntent.component = ComponentName(
					currentPackage,
					resolveInfo.activityInfo.name
				)
				forwardList.add(forwardIntent)
			}
		}
		// Nothing is started when no other app can handle the data.
		if (forwardList.size > 0) {
			// The first intent becomes the chooser target, and the rest are offered as extra
			// choices.
			val openInBrowser = Intent.createChooser(
				forwardList.removeAt(0),
				"Open with"
			)
			openInBrowser.putExtra(
				Intent.EXTRA_INITIAL_INTENTS,
				forwardList.toTypedArray<Intent>()
			)
			startActivity(openInBrowser)
		}
	}
}
