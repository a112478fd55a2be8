/*
 * Shows the saved articles in a grid with 3 columns in landscape and 2 in portrait, and deletes a
 * chosen set of them. The floating button toggles a selection mode. Turning it on puts the adapter
 * in check mode. Turning it off goes through borrarFavoritos, which opens MiCarpetaDialog when any
 * row is checked. onApply removes the checked favorites and their cached images, slides the
 * visible rows out, and reloads once the animation ends. Selection mode, button visibility and the
 * check array are kept in the saved-state bundle and restored in onCreate, before any view is
 * built.
 */
package com.tallevel.noticiasplay.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.MiCarpetaAdapter
import com.tallevel.noticiasplay.dialogs.MiCarpetaDialog
import com.tallevel.noticiasplay.interfaces.Reloadable
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloOpinion
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.views.FabManualHideBehavior

class MiCarpetaFragment : Fragment(), DownloadListener, Reloadable, MiCarpetaDialog.MiCarpetaDialogListener {

	/**
	 * The order of this list matches adapter positions and the check array, because onApply
	 * indexes it with the check index.
	 */
	private var lstArticulos: List<ArticuloBase?>? = null

	private var mAdapter: MiCarpetaAdapter? = null

	private var cols = 0
	private var lstDetalles: List<ArticuloBase>? = null
	/**
	 * Non-null only while a delete animation is pending. onApply reads it to decide whether to
	 * reload now or leave that to the animation's end.
	 */
	private var mAnimationListener: Animation.AnimationListener? = null
	private var floatingActionBehavior: FabManualHideBehavior? = null

	/**
	 * Checked positions, either restored from the bundle or read back from the adapter before a
	 * delete.
	 */
	private var checks: BooleanArray? = null

	private var selectMode = false
	private var fabVisible = false
	private var mRecycler: RecyclerView? = null
	private var mLayoutManager: GridLayoutManager? = null
	private var fabDelete: FloatingActionButton? = null

	companion object {
		private const val TAG = "MiCarpetaFragment"
		private const val FIRST = 0
		private const val TITLE = "Avisos Guardados"

		fun newInstance(): MiCarpetaFragment {
			return MiCarpetaFragment()
		}
		private const val KEY_SELECT_MODE = "selMode"
		private const val KEY_FAB_VISIBLE = "fabVisible"
		private const val KEY_CHECKS = "checks"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// Called before super.onCreate so that fabVisible and selectMode are set before
		// onCreateView and onViewCreated read them.
		restoreData(savedInstanceState)
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View? {
		val view = inflater.inflate(R.layout.fragment_micarpeta, container, false)
		val context = requireContext()
		cols = if (Screen.isLandscape(context)) 3 else 2
		mLayoutManager = GridLayoutManager(activity, cols)
		mRecycler = view.findViewById(R.id.recycler_mi_carpeta)
		mRecycler!!.layoutManager = mLayoutManager
		mRecycler!!.setHasFixedSize(true)
		fabDelete = view.findViewById(R.id.fab_delete)
		floatingActionBehavior = FabManualHideBehavior()
		// The button's parent must be a CoordinatorLayout, or this cast throws.
		val fabParams = fabDelete!!.layoutParams as CoordinatorLayout.LayoutParams
		fabParams.behavior = floatingActionBehavior
		fabDelete!!.setOnClickListener { v: View? -> setSelectMode(!selectMode) }
		// On a fresh start fabVisible is true. After recreation it follows the button's saved
		// isShown state.
		if(!fabVisible) fabDelete!!.hide()
		// The stats event is sent only on first creation, not when the view is rebuilt from saved
		// state.
		if(savedInstanceState == null){
			Utils.sendInfostats(activity, "170", "DesarrolloMovil_78", null, true, null)
		}
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// fetchData must run first because setSelectMode dereferences mAdapter. With selectMode
		// false, this call goes through borrarFavoritos to set normal mode.
		fetchData()
		setSelectMode(selectMode)
		if(savedInstanceState != null){
			// A dialog restored by childFragmentManager is a new instance, so it is given this
			// fragment as its listener again, just as borrarFavoritos does for a new dialog.
			val dialog = childFragmentManager.findFragmentByTag(MiCarpetaDialog::class.java.name) as MiCarpetaDialog?
			if(dialog != null){
				dialog.setMiCarpetaDialogListener(this)
			}
		}
		super.onViewCreated(view, savedInstanceState)
	}

	override fun onDestroyView() {

		if (mAdapter != null) {
			mAdapter = null
		}

		mRecycler?.apply {
			this.adapter = null
			this@MiCarpetaFragment.mRecycler = null
		}

		super.onDestroyView()
	}

	override fun onSaveInstanceState(outState: Bundle) {

		outState.putBoolean(KEY_SELECT_MODE, selectMode)
		outState.putBoolean(KEY_FAB_VISIBLE, fabDelete!!.isShown)

		// The checks are written only in selection mode; otherwise getBooleanArray returns null on
		// restore.
		if (selectMode) {
			outState.putBooleanArray(KEY_CHECKS, mAdapter!!.checks)
		}
		super.onSaveInstanceState(outState)
	}

	private fun restoreData(b: Bundle?) {
		if (b != null) {
			selectMode = b.getBoolean(KEY_SELECT_MODE)
			fabVisible = b.getBoolean(KEY_FAB_VISIBLE)
			checks = b.getBooleanArray(KEY_CHECKS)
		} else {
			selectMode = false
			fabVisible = true
			checks = null
		}
	}

	/**
	 * Called when there are no favorites. It shows the empty-state text and icon and hides the
	 * delete button.
	 */
	private fun showEmptyFav() {
		val txt = requireView().findViewById<TextView>(R.id.txt_mi_carpeta)
		val iv = requireView().findViewById<ImageView>(R.id.ivMiCarpetaIcon)
		val fab = requireView().findViewById<FloatingActionButton>(R.id.fab_delete)

		txt.visibility = View.VISIBLE
		iv.visibility = View.VISIBLE
		fab.hide()
	}

	/**
	 * Turning on paints the button red and hands the restored checks to the adapter. Turning off
	 * is left entirely to borrarFavoritos, which may keep selection mode on while the dialog is
	 * open.
	 */
	private fun setSelectMode(selectEnabled: Boolean) {
		if (selectEnabled) {
			selectMode = true
			fabDelete!!.setColorFilter(ResourcesCompat.getColor(requireActivity().resources, R.color.red, null))
			floatingActionBehavior!!.disableActionButton()
			mAdapter!!.checks = checks
			mAdapter!!.updateMode(true)

		} else {
			borrarFavoritos()
		}
	}

	private fun fetchData() {
		// Does nothing once the view is gone. Otherwise it rereads the favorites and builds a new
		// adapter over a copy of the list.
		view?.let { view ->
			lstArticulos = Utils.getDataManager(view.context).favoritos
			setPrimeToFavoritos(lstArticulos)
			mAdapter = MiCarpetaAdapter(view.context, lstArticulos?.toList(), cols)
			mRecycler!!.adapter = mAdapter
			if (Utilities.isNullorEmptyList(lstArticulos)) {
				showEmptyFav()
			}
		}
	}

	/**
	 * Only Articulo and ArticuloOpinion items get a prime value from the data manager; other item
	 * types are left untouched. The list must be non-null.
	 */
	private fun setPrimeToFavoritos(lstArticulos: List<ArticuloBase?>?) {
		lstArticulos!!.forEach {
			if (it is Articulo) {
				it.prime = Utils.getDataManager(context).getPrime(it.id, it.idProducto)
			} else if (it is ArticuloOpinion) {
				it.prime = Utils.getDataManager(context).getPrime(it.id, it.idProducto)
			}
		}
	}

	private fun borrarFavoritos() {
		checks = mAdapter?.checks


		// At the first checked row this opens the confirmation dialog and returns, leaving
		// selection mode on until onApply or onCancel answers. With no checks, or none true, it
		// falls through and restores normal mode.
		checks?.forEach {
			if (it) {
				val mcd = MiCarpetaDialog()
				mcd.setMiCarpetaDialogListener(this@MiCarpetaFragment)
				mcd.show(childFragmentManager, MiCarpetaDialog::class.java.name)
				return
			}
		}
		selectMode = false
		fabDelete!!.setColorFilter(ResourcesCompat.getColor(requireActivity().resources, R.color.colorAccent, null))
		floatingActionBehavior!!.enableActionButton()
		mAdapter!!.updateMode(false)
	}

	private fun borrarVista(view: View?) {
		if (view != null) {
			// A null view, such as a checked row that is scrolled off screen, is skipped with no
			// animation.
			val anim = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right)
			// Only the first animation in a delete batch gets the listener, so the list is
			// reloaded once, when that row finishes sliding out.
			if (mAnimationListener == null) {
				mAnimationListener = object : Animation.AnimationListener {
					override fun onAnimationStart(animation: Animation) {}
					override fun onAnimationRepeat(animation: Animation) {}
					override fun onAnimationEnd(animation: Animation) {
						val handler = Handler(Looper.getMainLooper())
						// Posted to the main looper so the reload runs after the animation
						// callback returns. If the view has been destroyed by then, only
						// selectMode is cleared.
						handler.post {
							mAnimationListener = null
							if (this@MiCarpetaFragment.view == null) {
								selectMode = false
								return@post
							}
							fetchData()
							setSelectMode(false)
						}
					}
				}
				anim.setAnimationListener(mAnimationListener)
			}
			view.startAnimation(anim)
		}
	}

	override fun onXMLReady(success: Boolean) {
		val act: Activity? = activity
		// The toast is shown only when lstDetalles is null or empty and the fragment is still
		// attached to an activity.
		if (Utilities.isNullorEmptyList(lstDetalles) && act != null) {
			Utilities.showCustomToast(
				"El artículo ya no se encuentra activo",
				Utils.LENGTH_LONG, Utils.TOAST_CENTER,
				act,
			)
		}
	}

	override fun onApply() {

		val strNames = mutableListOf<String>()
		checks = mAdapter?.checks
		// With checks [false, true, true], items 1 and 2 are removed from the favorites. The
		// hashes of their image URLs are collected and deleted in one batch call after the loop.
		checks?.let { checks ->
			for (i in checks.indices) {
				if (checks[i]) {
					Utils.getDataManager(activity).eliminaFavoritos(lstArticulos!![i]!!.id)
					strNames.add(Utilities.md5(lstArticulos!![i]!!.imagenUrl ?: ""))
					borrarVista(mLayoutManager!!.findViewByPosition(i))
				}
			}
		}
		if(!Utilities.isNullorEmptyList(strNames)){
			Utils.getDataManager(activity).eliminaFavoritosImagenes(context, strNames)
		}

		// If no checked row was visible, no listener was set, so the list is reloaded and
		// selection mode left here instead.
		if (mAnimationListener == null) {
			fetchData()
			setSelectMode(false)
		}
	}

	override fun onCancel() {
		// Clearing the adapter's checks makes borrarFavoritos find nothing checked, so it leaves
		// selection mode instead of opening the dialog again.
		mAdapter!!.checks = null
		setSelectMode(false)
	}

	override fun onImagesReady() {}

	override fun onReload(prefInfo: Int) {}
}
