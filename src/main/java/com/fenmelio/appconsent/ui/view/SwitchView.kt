package com.fenmelio.appconsent.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.ui.AppConsentTheme
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.listener.SwitchViewListener
import com.fenmelio.appconsent.ui.util.dpToPx

/**
 * The switch of a choice, in the theme's colours: on for allowed, off for disallowed, in the middle
 * while not set or mixed. A tap turns it on, or off when it is on, and tells the listener.
 */
internal class SwitchView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val theme: AppConsentTheme by lazy { UIInjector.provideAppConsentTheme() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: SwitchViewListener? = null
    private var status = ConsentStatus.PENDING

    init {
        setOnClickListener {
            // Only ALLOWED turns off; a tap from PENDING or MIXED turns the switch on.
            setStatus(if (status == ConsentStatus.ALLOWED) ConsentStatus.DISALLOWED else ConsentStatus.ALLOWED, true)
        }
    }

    fun setSwitchListener(listener: SwitchViewListener) {
        this.listener = listener
    }

    // notify: whether the listener hears of it.
    fun setStatus(status: ConsentStatus, notify: Boolean) {
        // The view redraws whether or not notify is set; with notify false the listener hears
        // nothing.
        this.status = status
        invalidate()
        if (notify) listener?.onSwitchChanged(status)
    }

    /**
     * Asks for 48 × 28 dp; resolveSize lets an exact or smaller parent spec win.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(resolveSize(48f.dpToPx(context), widthMeasureSpec), resolveSize(28f.dpToPx(context), heightMeasureSpec))

    override fun onDraw(canvas: Canvas) {
        val (track, button) = when (status) {
            ConsentStatus.ALLOWED -> theme.switchOnColor to theme.switchOnButtonColor
            ConsentStatus.DISALLOWED -> theme.switchOffColor to theme.switchOffButtonColor
            else -> theme.switchUnsetColor to theme.switchUnsetButtonColor
        }
        // Half the height rounds the track's ends and centres the knob vertically; at 28 px high
        // the knob has radius 14 × 0.8 = 11.2.
        val radius = height / 2f
        paint.color = track
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        paint.color = button
        val x = when (status) {
            // The knob sits one radius in from the right end when on, from the left end when off,
            // and midway otherwise.
            ConsentStatus.ALLOWED -> width - radius
            ConsentStatus.DISALLOWED -> radius
            else -> width / 2f
        }
        canvas.drawCircle(x, radius, radius * 0.8f, paint)
    }
}
