// Stand-in for the com.roughike bottom-bar library, which no registry serves: a row of tabs read
// from the xml resource named by app:bb_tabXmlResource (<tabs><tab id= icon= title= /></tabs>),
// with only the members that the app calls.
package com.roughike.bottombar

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.xmlpull.v1.XmlPullParser

fun interface OnTabSelectListener { fun onTabSelected(tabId: Int) }
fun interface OnTabReselectListener { fun onTabReSelected(tabId: Int) }
fun interface TabSelectionInterceptor { fun shouldInterceptTabSelection(oldTabId: Int, newTabId: Int): Boolean }

class BottomBarTab(context: Context, bar: BottomBar) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setOnClickListener { bar.select(this, true) }
    }
}

class BottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val tabs = ArrayList<BottomBarTab>()
    private var selected: BottomBarTab? = null
    private var selectListener: OnTabSelectListener? = null
    private var reselectListener: OnTabReselectListener? = null
    private var interceptor: TabSelectionInterceptor? = null
    /** Set while the selection comes from restored state rather than from a tap. */
    private var isComingFromRestoredState = false

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar)
        val xml = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0)
        a.recycle()
        if (xml != 0) readTabs(xml)
        tabs.firstOrNull()?.let { show(it) }
    }

    private fun readTabs(xml: Int) {
        val parser = resources.getXml(xml)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG || parser.name != "tab") continue
            val tab = BottomBarTab(context, this)
            tab.id = parser.getAttributeResourceValue(null, "id", View.NO_ID)
            val icon = parser.getAttributeResourceValue(null, "icon", 0)
            if (icon != 0) tab.addView(ImageView(context).apply { setImageResource(icon) })
            val title = parser.getAttributeResourceValue(null, "title", 0)
            tab.addView(TextView(context).apply {
                text = if (title != 0) context.getString(title) else parser.getAttributeValue(null, "title")
                gravity = Gravity.CENTER
            })
            tabs.add(tab)
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }

    fun setOnTabSelectListener(listener: OnTabSelectListener, shouldFireInitially: Boolean) {
        selectListener = listener
        if (shouldFireInitially) selected?.let { listener.onTabSelected(it.id) }
    }

    fun setOnTabReselectListener(listener: OnTabReselectListener) {
        reselectListener = listener
    }

    fun setTabSelectionInterceptor(interceptor: TabSelectionInterceptor) {
        this.interceptor = interceptor
    }

    /**
     * An id that no tab has throws NoSuchElementException in this stub, unlike the library, whose
     * lookup by view id gives null.
     */
    fun getTabWithId(tabId: Int): BottomBarTab = tabs.first { it.id == tabId }

    fun selectTabWithId(tabId: Int) = select(getTabWithId(tabId), true)

    internal fun select(tab: BottomBarTab, intercept: Boolean) {
        val old = selected
        if (intercept && interceptor?.shouldInterceptTabSelection(old?.id ?: View.NO_ID, tab.id) == true) return
        show(tab)
        if (tab === old) reselectListener?.onTabReSelected(tab.id) else selectListener?.onTabSelected(tab.id)
    }

    private fun show(tab: BottomBarTab) {
        selected = tab
        for (t in tabs) {
            t.isSelected = t === tab
            t.alpha = if (t === tab) 1f else 0.5f
        }
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putInt("selected", tabs.indexOf(selected))
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        tabs.getOrNull(bundle.getInt("selected"))?.let {
            isComingFromRestoredState = true
            select(it, false)
        }
    }
}
