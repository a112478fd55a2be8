/*
 * Decides, on each touch it sees before its first child, whether its ancestors may take over the
 * gesture. On a press it records the start point and blocks ancestor interception whenever a child
 * exists. Once the finger has passed the touch slop, it compares horizontal and vertical distance
 * and keeps the block only while the child can still scroll along the stronger axis. The swipe
 * direction and the horizontal switch live in the companion, so they are shared by every host in
 * the process.
 */
package com.tallevel.noticiasplay.utilities

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.absoluteValue
import kotlin.math.sign

/**
 * Envuelve un carrusel (ViewPager2/RecyclerView) dentro de otro que tambien se desliza: mientras
 * el hijo puede moverse en la direccion del gesto, el padre no intercepta. Guarda en direction
 * hacia donde fue el ultimo gesto horizontal (LEFT: hacia la pagina anterior).
 */
class NestedScrollableHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val child = if (childCount > 0) getChildAt(0) else null
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = e.x
                initialY = e.y
                parent?.requestDisallowInterceptTouchEvent(child != null)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - initialX
                val dy = e.y - initialY
                if (dx.absoluteValue > touchSlop || dy.absoluteValue > touchSlop) {
                    val canScroll = if (dx.absoluteValue > dy.absoluteValue) {
                        direction = if (dx > 0) SwipeDirection.LEFT else SwipeDirection.RIGHT
                        // Negating the sign turns finger movement into scroll direction: dragging
                        // right (dx = 40) asks canScrollHorizontally(-1), that is, whether the
                        // child can still show earlier content.
                        allowHorizontalScroll && child?.canScrollHorizontally(-dx.sign.toInt()) == true
                    } else {
                        child?.canScrollVertically(-dy.sign.toInt()) == true
                    }
                    parent?.requestDisallowInterceptTouchEvent(canScroll)
                }
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    enum class SwipeDirection { LEFT, RIGHT }

    companion object {
        @JvmStatic
        var direction: SwipeDirection? = null

        private var allowHorizontalScroll = true

        @JvmStatic
        fun setAllowHorizontalScroll(allow: Boolean) {
            allowHorizontalScroll = allow
        }
    }
}
