/*
 * A floating action button that opens a row or column of round action buttons beside it, in one of
 * four directions. setup must run first: it fixes direction, visibility and open state, reorders
 * the action ids and builds one padded image view per action, tagged with its position in the
 * reordered array. open and close animate those views in and out with staggered offsets, and hide
 * closes them before hiding the main button. A click on an action view plays a click animation and
 * passes its action id to the ActionListener.
 */
package com.tallevel.noticiasplay.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.Action
import com.tallevel.noticiasplay.utilities.Utils
import kotlin.math.abs

class ExpandingFAB(ctx: Context?, attrs: AttributeSet?) : RelativeLayout(ctx, attrs)
{
    private val mainFab = FloatingActionButton(getContext())
    /**
     * Holds one FrameLayout per action, each wrapping the image view that carries the click
     * listener.
     */
    private val actionContainer: LinearLayout

    private var direction: Int = 0
    /**
     * isOpen and isVisible change only inside this class, and open, close, show and hide each
     * return early when their flag already matches.
     */
    var isOpen: Boolean = false
        private set
    var isVisible: Boolean = false
        private set

    /**
     * Action ids in the order of the child views, so a view's tag indexes straight into it.
     */
    private var actions: IntArray? = null

    fun interface ActionListener
    {
        fun onActionClick(idAction: Int)
    }

    private var actionListener: ActionListener? = null
    private val ocListener: View.OnClickListener

    init
    {
        mainFab.id = ID_FAB_MAIN
        mainFab.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        mainFab.useCompatPadding = true
        mainFab.setImageResource(R.drawable.ic_share)
        mainFab.setOnClickListener {
            if (isOpen)
            {
                close(false)
            }
            else
            {
                open()
            }
        }
        addView(mainFab)

        actionContainer = LinearLayout(context)
        actionContainer.gravity = Gravity.CENTER_HORIZONTAL
        actionContainer.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // direction is still 0 here, so the container starts horizontal; setup sets the real
        // orientation.
        actionContainer.orientation = if (direction == DIR_UP) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        addView(actionContainer)

        ocListener = OnClickListener { v ->
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.item_click))
            val index = v.tag as Int
            actionListener?.onActionClick(actions!![index])
        }
    }

    /**
     * For DIR_LEFT and DIR_UP the container sits left of or above the main button, so its last
     * child is nearest the button; reversing keeps the first given action next to it. Example: [A,
     * B, C] with DIR_UP is stored as [C, B, A], and A ends at the bottom of the column.
     */
    private fun fillActions(actions: IntArray)
    {
        if (direction == DIR_LEFT || direction == DIR_UP)
        {
            this.actions = IntArray(actions.size)
            for (i in actions.indices)
            {
                this.actions!![i] = actions[actions.size - 1 - i]
            }
        }
        else
        {
            this.actions = actions
        }
    }

    /**
     * Configura el FloatingActionButton.
     * @param actions Arreglo de ids de Action con las acciones que se mostrarán en orden.
     * @param direction Puede tener los valores DIR_UP, DIR_LEFT, DIR_DOWN o DIR_RIGHT.
     * @param isVisible true si se mostrará, false si no.
     * @param isOpen true si se mostrarán los botones de acción, false si se ocultarán.
     */
    fun setup(actions: IntArray, direction: Int, isVisible: Boolean, isOpen: Boolean)
    {
        this.direction = direction
        this.isVisible = isVisible
        this.isOpen = isOpen

        // show and hide skip when the flag already matches, so this call sets the main button
        // directly.
        if (isVisible) mainFab.show() else mainFab.hide()

        mainFab.setImageResource(if (isOpen) R.drawable.ic_cross_white else R.drawable.ic_share)

        actionContainer.orientation = if (direction == DIR_UP) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        fillActions(actions)

        val paramsMain = mainFab.layoutParams as LayoutParams
        val paramsActions = actionContainer.layoutParams as LayoutParams

        // Any other direction value adds no rules, leaving both views at the top left of the
        // layout.
        when (direction)
        {
            DIR_RIGHT ->
            {
                paramsActions.addRule(RIGHT_OF, ID_FAB_MAIN)
                paramsActions.addRule(CENTER_VERTICAL)
                paramsMain.addRule(ALIGN_PARENT_LEFT)
            }
            DIR_UP ->
            {
                paramsActions.addRule(ABOVE, ID_FAB_MAIN)
                paramsActions.addRule(CENTER_HORIZONTAL)
                paramsMain.addRule(ALIGN_PARENT_BOTTOM)
            }
            DIR_DOWN ->
            {
                paramsActions.addRule(BELOW, ID_FAB_MAIN)
                paramsActions.addRule(CENTER_HORIZONTAL)
                paramsMain.addRule(ALIGN_PARENT_TOP)
            }
            DIR_LEFT ->
            {
                paramsActions.addRule(LEFT_OF, ID_FAB_MAIN)
                paramsActions.addRule(CENTER_VERTICAL)
                paramsMain.addRule(ALIGN_PARENT_RIGHT)
            }
        }

        if (this.actions != null && this.actions!!.isNotEmpty())
        {
            for (i in this.actions!!.indices)
            {
                val pad = Utils.dpToPx(5.0, context)
                val actionSize = Utils.dpToPx(40.0, context)
                val container = FrameLayout(context)
                container.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                container.setPadding(pad, pad, pad, pad)
                // A view starts GONE when closed, so open only needs to animate and show it.
                container.visibility = if (isOpen) VISIBLE else GONE

                val action = Action.getKnownAction(this.actions!![i])
                val fab = AppCompatImageView(getContext())
                fab.layoutParams = LayoutParams(actionSize, actionSize)
                fab.setImageResource(action.idIcon)
                fab.setPadding(pad, pad, pad, pad)
                fab.setBackgroundResource(R.drawable.bkg_round_button)

                // The round background is recolored with the action's color; its drawable class
                // depends on the bkg_round_button resource, so both shape types are handled.
                val bkgDrawable = fab.background
                if (bkgDrawable is ShapeDrawable)
                {
                    bkgDrawable.paint.color = ContextCompat.getColor(context, action.color)
                }
                else if (bkgDrawable is GradientDrawable)
                {
                    bkgDrawable.setColor(ContextCompat.getColor(context, action.color))
                }
                // Position in this.actions, read back by ocListener.
                fab.tag = i
                fab.setOnClickListener(ocListener)

                container.addView(fab)
                actionContainer.addView(container)
            }
        }
    }

    fun open()
    {
        if (isOpen)
        {
            return
        }
        isOpen = true

        for (i in 0 until actionContainer.childCount)
        {
            val container = actionContainer.getChildAt(i)
            val anim = AnimationUtils.loadAnimation(context, R.anim.fab_in)
            // Offset is 50 ms times the children from this one to the end: with 3 children, child
            // 0 waits 150 ms, child 1 100 ms and child 2 50 ms, so the last child moves first.
            anim.startOffset = (50 * abs(i - actionContainer.childCount)).toLong()
            container.startAnimation(anim)
            container.visibility = VISIBLE
        }

        mainFab.setImageResource(R.drawable.ic_cross_white)
    }

    fun close(hideFab: Boolean)
    {
        if (!isOpen)
        {
            return
        }
        isOpen = false

        for (i in 0 until actionContainer.childCount)
        {
            val container = actionContainer.getChildAt(i)
            val anim = AnimationUtils.loadAnimation(context, R.anim.fab_out)
            // Child i waits 50·i ms: with 3 children 0, 50 and 100 ms, so the first child leaves
            // first.
            anim.startOffset = (50 * abs(i)).toLong()
            container.startAnimation(anim)
            anim.setAnimationListener(object : Animation.AnimationListener
            {
                override fun onAnimationEnd(animation: Animation)
                {
                    // Hidden only once its own out animation ends, so it stays visible while
                    // animating away.
                    actionContainer.getChildAt(i).visibility = GONE
                }

                override fun onAnimationRepeat(animation: Animation)
                {
                }

                override fun onAnimationStart(animation: Animation)
                {
                }
            })
        }

        mainFab.setImageResource(R.drawable.ic_share)
    }

    fun show()
    {
        if (isVisible)
        {
            return
        }
        isVisible = true
        mainFab.show()
    }

    fun hide()
    {
        if (!isVisible)
        {
            return
        }
        isVisible = false

        // Read before close(true), which clears isOpen. Example: 4 actions give 200 ms, past the
        // last close offset of 150 ms; adding fab_out's duration hides the main button once the
        // last close animation has ended.
        val animDelay = if (isOpen) 50 * actions!!.size else 0
        close(true)
        // When no actions were open, the main button hides at once.
        if (animDelay == 0)
        {
            mainFab.hide()
            return
        }

        // Espera a que termine la animación de cierre antes de ocultar el botón principal
        val anim = ValueAnimator.ofInt(0, animDelay)
        // The animator serves only as a timer; its values are never read and only its end listener
        // acts.
        anim.duration = animDelay + AnimationUtils.loadAnimation(context, R.anim.fab_out).duration
        anim.start()
        anim.addListener(object : Animator.AnimatorListener
        {
            override fun onAnimationStart(arg0: Animator)
            {
            }

            override fun onAnimationRepeat(arg0: Animator)
            {
            }

            override fun onAnimationEnd(arg0: Animator)
            {
                mainFab.hide()
            }

            override fun onAnimationCancel(arg0: Animator)
            {

            }
        })
    }

    /**
     * Replaces any earlier listener; with none set, action clicks only play their animation.
     */
    fun setActionListener(actionListener: ActionListener)
    {
        this.actionListener = actionListener
    }

    companion object
    {
        const val TAG = "ExpandingFAB"

        // Fixed id that the action container's RIGHT_OF, ABOVE, BELOW and LEFT_OF rules point to.
        private const val ID_FAB_MAIN = 100

        // Values accepted as the direction argument of setup.
        const val DIR_RIGHT = 4
        const val DIR_DOWN = 3
        const val DIR_LEFT = 2
        const val DIR_UP = 1
    }
}
