/*
 * A placeholder view that pulses its alpha between 0.5 and 1 over 600 ms, reversing forever from
 * construction. onDraw builds one filled path whose shapes depend on size and paints it in
 * fillColor, which starts as gray. Setting size or fillColor does not itself trigger a redraw, so
 * a change appears on the next draw.
 */
package clinic.felt.embeddedcare

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

internal class SkeletonLoader(context: Context) : View(context) {
    var size: ComponentSize = ComponentSize.Medium
    private val paint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.GRAY
    }

    init {
        val fadeIn = AlphaAnimation(0.5f, 1.0f).apply {
            duration = 600
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        startAnimation(fadeIn)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val path = Path()
        val width = width.toFloat()
        val height = height.toFloat()

        when (size) {
            ComponentSize.Medium -> {
                // Medium: a 60 px pill across the top, a radius-30 circle centred at (30, 125),
                // and a block from x=70, y=80 to the right edge and 50 px above the bottom; at
                // height 200 the block ends at y=150.
                path.addRoundRect(0f, 0f, width, 60f, 30f, 30f, Path.Direction.CW)
                path.addCircle(30f, 125f, 30f, Path.Direction.CW)
                path.addRoundRect(70f, 80f, width, height - 50f, 20f, 20f, Path.Direction.CW)
            }
            ComponentSize.Large -> {
                // Large: a 40 px bar on top, a middle block from y=60 to height-140, and an 80 px
                // bottom bar; at height 300 the middle spans 60 to 160 and the bottom 220 to 300.
                // Other sizes leave the path empty and draw nothing.
                path.addRoundRect(0f, 0f, width, 40f, 15f, 15f, Path.Direction.CW)
                path.addRoundRect(0f, 60f, width, height - 60f - 80f, 20f, 20f, Path.Direction.CW)
                path.addRoundRect(0f, height - 80f, width, height, 40f, 40f, Path.Direction.CW)
            }
            else -> Unit
        }

        canvas.drawPath(path, paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Reads and writes the paint's colour directly.
     */
    var fillColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }
}
