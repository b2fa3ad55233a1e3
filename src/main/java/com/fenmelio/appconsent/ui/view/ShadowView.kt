/*
 * Draws a shadow as a background gradient whose alpha rises along a cubic curve toward an edge
 * chosen by the gravity attribute. Every constructor passes its arguments to initialize, which
 * reads gravity and then builds a PaintDrawable or reuses one from a cache shared by all
 * instances. ShadowShaderFactory keeps the gradient in fractional coordinates and scales them to
 * the drawable's size on each resize.
 */
package com.fenmelio.appconsent.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import android.util.LruCache
import android.view.Gravity
import android.view.View
import com.fenmelio.appconsent.ui.R
import kotlin.math.pow

internal class ShadowView : View {
    constructor(context: Context) : super(context) {
        initialize(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initialize(context, attrs, defStyle, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    private fun initialize(
        context: Context,
        attrs: AttributeSet?,
        themeAttributeId: Int,
        resId: Int
    ) {
        val ta = context.obtainStyledAttributes(
            attrs,
            R.styleable.ShadowView,
            themeAttributeId,
            resId
        )
        // Gravity defaults to TOP when the attribute is absent. The TypedArray is recycled in
        // finally, so it is released even if reading fails.
        val gravity = try {
            ta.getInt(R.styleable.ShadowView_android_gravity, Gravity.TOP)
        } finally {
            ta.recycle()
        }
        background = makeCubicGradientScrimDrawable(
            0x44000000, 8, gravity
        )
    }

    private fun makeCubicGradientScrimDrawable(
        baseColor: Int,
        numStops: Int,
        gravity: Int
    ): Drawable {
        var numStops = numStops
        // Mixes the three arguments with a multiply-by-31 hash that wraps silently on Int
        // overflow. The key is built before numStops is clamped, so 1 stop and 2 stops get
        // separate entries for the same gradient.
        val key = ((baseColor * 31) + numStops) * 31 + gravity
        // On a hit, every view with the same arguments gets the same Drawable object.
        val cachedGradient = cubicGradientScrimCache[key]
        if (cachedGradient != null) {
            return cachedGradient
        }

        numStops = Math.max(numStops, 2)
        val gd = PaintDrawable()
        gd.shape = RectShape()

        val stopColors = IntArray(numStops)
        val r: Int = Color.red(baseColor)
        val g: Int = Color.green(baseColor)
        val b: Int = Color.blue(baseColor)
        val a: Int = Color.alpha(baseColor)

        // Alpha of each stop follows a cubic curve up to the base color's alpha
        var i = 0
        // Example for 8 stops and base alpha 0x44 (68): off is 7. Stop 0 has alpha 0. Stop 4 has x
        // about 0.571, x cubed about 0.187 and alpha 12. Stop 7 reaches the full 68.
        val off = numStops - 1
        while (i < numStops) {
            val x = i * 1.0f / off
            val opacity: Float =
                constrain(
                    0f, 1f, x.toDouble()
                        .pow(3.0)
                        .toFloat()
                )
            val alpha = (a * opacity).toInt()
            stopColors[i] = Color.argb(alpha, r, g, b)
            i++
        }

        // Only the relative START and END values match here. Plain LEFT or RIGHT leaves x0 and x1
        // at 0, which gives no horizontal direction.
        val direction = gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
        var x0 = 0f
        var x1 = 0f
        if (direction == Gravity.START) {
            x0 = 1f
            x1 = 0f
        } else if (direction == Gravity.END) {
            x0 = 0f
            x1 = 1f
        }

        var y0 = 0f
        var y1 = 0f
        // TOP runs from y0=1 to y1=0, which puts the full-alpha stop on the top edge; BOTTOM runs
        // the other way. Any other vertical gravity leaves both y values at 0.
        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> {
                y0 = 1f
                y1 = 0f
            }

            Gravity.BOTTOM -> {
                y1 = 1f
            }
        }
        gd.shaderFactory = ShadowShaderFactory(x0, y0, x1, y1, stopColors)

        cubicGradientScrimCache.put(key, gd)
        return gd
    }

    private fun constrain(min: Float, max: Float, v: Float): Float {
        return Math.max(min, Math.min(max, v))
    }

    class ShadowShaderFactory(
        private val x0: Float,
        private val y0: Float,
        private val x1: Float,
        private val y1: Float,
        private val stopColors: IntArray
    ) : ShapeDrawable.ShaderFactory() {
        override fun resize(width: Int, height: Int): LinearGradient {
            // Passing null positions spaces the stops evenly, and CLAMP extends the end colors
            // beyond the endpoints.
            return LinearGradient(
                x0 * width,
                y0 * height,
                x1 * width,
                y1 * height,
                stopColors,
                null,
                Shader.TileMode.CLAMP
            )
        }
    }

    companion object {
        /**
         * Holds at most 10 drawables and evicts the least recently used one when full.
         */
        private val cubicGradientScrimCache = LruCache<Int, Drawable>(10)
    }
}
