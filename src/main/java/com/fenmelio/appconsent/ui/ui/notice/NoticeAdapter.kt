/*
 * Builds the cards of a consent notice list as small RecyclerView adapters. Each adapter shows
 * zero or one card: an information header, a section label, a link to mandatory items, an
 * accept-all/refuse-all footer, or an inline banner. The adapters and holders are inner classes so
 * they can share the enclosing instance's theme, and they need that instance to be created. Clicks
 * are not handled here; they are passed out through the listener interfaces. Each adapter returns
 * its layout id as its view type, so each card kind has its own type.
 */
package com.fenmelio.appconsent.ui.ui.notice

import android.graphics.Paint
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.view.NoticeBannerView

internal class NoticeAdapter {

    /**
     * Resolved on first access by any inner adapter or holder and cached from then on, so every
     * card in one NoticeAdapter reads the same theme object.
     */
    private val appTheme by lazy {
        UIInjector.provideAppConsentTheme()
    }

    /**
     * Shows the information header card when displayHeader is true. displayHeader is fixed at
     * construction, so this adapter never changes its own count; hiding the card after a close
     * click is left to the listener.
     */
    inner class DescriptionHeaderAdapter(private val displayHeader: Boolean,
                                         val listener: DescriptionListener):RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionHeaderViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.card_header_configuration, parent, false)
            return DescriptionHeaderViewHolder(v)
        }

        override fun getItemCount(): Int {
            return if (displayHeader) 1 else 0
        }

        /**
         * The holder fills in the text and list rows when it is created, so binding only makes the
         * separators and container visible and wires the optional close icon.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView) {
                findViewById<View>(R.id.config_custom_header_separator1).visibility = View.VISIBLE
                findViewById<View>(R.id.config_custom_header_separator2).visibility = View.VISIBLE
                findViewById<LinearLayoutCompat>(R.id.config_header).visibility = View.VISIBLE

                // The close icon stays in its layout state unless the theme asks for it; a tap
                // reports displayHeader(false) to the listener.
                if(appTheme.displayConfigCloseHeader){
                    findViewById<AppCompatImageView>(R.id.config_close_header).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.config_close_header).setOnClickListener(object: View.OnClickListener{
                        override fun onClick(view: View?) {
                            listener.displayHeader(false)
                        }
                    })
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return R.layout.card_header_configuration
        }
    }

    /**
     * Content is filled in once per created holder, not on each bind, so the information rows
     * below are inflated only once per holder.
     */
    inner class DescriptionHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        init {
            with(itemView) {
                // If there is neither a title nor a list title, the whole card root is set to
                // GONE. The visibility changes in onBindViewHolder only touch child views, so the
                // card stays hidden.
                if (appTheme.noticeInformationTitle.isNullOrEmpty() && appTheme.noticeInformationListTitleText.isEmpty()){
                    visibility = View.GONE
                } else {
                    findViewById<View>(R.id.config_custom_header_separator1).setBackgroundColor(appTheme.separatorColor)
                    findViewById<View>(R.id.config_custom_header_separator2).setBackgroundColor(appTheme.separatorColor)
                    // Both texts are parsed as compact HTML, and LinkMovementMethod makes any
                    // links in them tappable.
                    appTheme.noticeInformationTitle?.let {
                        if (it.isNotEmpty()){
                            findViewById<AppCompatTextView>(R.id.config_header_title).text =
                                    HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
                            findViewById<AppCompatTextView>(R.id.config_header_title).movementMethod = LinkMovementMethod.getInstance()
                            findViewById<AppCompatTextView>(R.id.config_header_title).visibility = View.VISIBLE
                        }
                    }
                    if(appTheme.noticeInformationListTitleText.isNotEmpty()){
                        findViewById<AppCompatTextView>(R.id.config_header_description).text =
                                HtmlCompat.fromHtml(appTheme.noticeInformationListTitleText,
                                        HtmlCompat.FROM_HTML_MODE_COMPACT)
                        findViewById<AppCompatTextView>(R.id.config_header_description).movementMethod = LinkMovementMethod.getInstance()
                        findViewById<AppCompatTextView>(R.id.config_header_description).visibility = View.VISIBLE
                    }
                    // A textColor of 0 leaves the layout's own colours in place. Any other value
                    // recolours the title and description.
                    if (appTheme.textColor != 0){
                        findViewById<AppCompatTextView>(R.id.config_header_title).setTextColor(appTheme.textColor)
                        findViewById<AppCompatTextView>(R.id.config_header_description).setTextColor(appTheme.textColor)
                    }
                    // For each list entry, one row is inflated against config_header for its
                    // layout params, with attachToRoot false, and is then added by hand. For
                    // example, three entries give three rows under the description.
                    appTheme.noticeInformationListItems?.let {
                        if (it.isNotEmpty()){
                            for (index in it.indices){
                                val partialHeaderItemView = LayoutInflater.from(itemView.context).inflate(R.layout.partial_notice_information_item, findViewById<LinearLayoutCompat>(R.id.config_header), false)
                                // Icon choice: a non-blank URL wins, then the theme's icon object,
                                // then the bundled ic_shop_tag. Both Glide loads fall back to
                                // ic_shop_tag on error, and a URL of only spaces counts as blank.
                                if(!appTheme.noticeInformationIconUrl.isNullOrBlank()){
                                    Glide.with(itemView.context)
                                            .load(appTheme.noticeInformationIconUrl)
                                            .error(R.drawable.ic_shop_tag)
                                            .into(partialHeaderItemView.findViewById<AppCompatImageView>(R.id.image_item_icon))
                                } else if (appTheme.noticeInformationIcon != null){
                                    Glide.with(itemView.context)
                                            .load(appTheme.noticeInformationIcon)
                                            .error(R.drawable.ic_shop_tag)
                                            .into(partialHeaderItemView.findViewById<AppCompatImageView>(R.id.image_item_icon))
                                } else {
                                    partialHeaderItemView.findViewById<AppCompatImageView>(R.id.image_item_icon).setImageResource(
                                        R.drawable.ic_shop_tag)
                                }
                                partialHeaderItemView.findViewById<AppCompatTextView>(R.id.text_item_label).text = it[index]
                                if (appTheme.textColor != 0){
                                    partialHeaderItemView.findViewById<AppCompatTextView>(R.id.text_item_label).setTextColor(appTheme.textColor)
                                }
                                findViewById<LinearLayoutCompat>(R.id.config_header).addView(partialHeaderItemView)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These holders need no fields, because their adapters look up views from itemView when
     * binding.
     */
    class LabelViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    class MandatoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    class BannerActionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    /**
     * Receives the type of the mandatory group the user tapped.
     */
    interface MandatoryListener {
        fun onClickMandatory(type: ConsentableType)
    }

    interface DescriptionListener {
        fun displayHeader(display: Boolean)
    }

    /**
     * Receives footer button taps; this code does not change any consent state itself.
     */
    interface FooterListener {
        fun refuseAll()
        fun acceptAll()
    }

    /**
     * Shows a single label card when shouldDisplayLabel is true, using the theme's separator
     * colour and any non-zero text colour.
     */
    inner class LabelAdapter(private val label: String, private val shouldDisplayLabel: Boolean) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.card_label, parent, false)
            return LabelViewHolder(v)
        }

        override fun getItemCount(): Int {
            return if (shouldDisplayLabel) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView) {
                findViewById<AppCompatTextView>(R.id.card_label_text).text = label
                if (appTheme.textColor != 0){
                    findViewById<AppCompatTextView>(R.id.card_label_text).setTextColor(appTheme.textColor)
                }
                findViewById<View>(R.id.config_custom_label_separator).setBackgroundColor(appTheme.separatorColor)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return R.layout.card_label
        }
    }

    /**
     * Shows one link card for the whole list, not one card per consentable. An empty list shows
     * nothing.
     */
    inner class DisplayMandatoryAdapter(private val consentables: List<Consentable>, val listener: MandatoryListener) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MandatoryViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.card_mandatory, parent, false)
            return MandatoryViewHolder(v)
        }

        override fun getItemCount(): Int {
            return if (consentables.isNotEmpty()) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only the first consentable's type picks the wording. For example, three items whose
            // first is SPECIAL_PURPOSE, with no theme override, give the mandatory-purpose string
            // formatted with 3. A non-null theme override replaces the string, and then no count
            // is inserted.
            consentables.firstOrNull()?.apply {
                with(holder.itemView) {
                    findViewById<AppCompatTextView>(R.id.text_mandatory).visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.text_mandatory).text =
                            if (this@apply.type == ConsentableType.SPECIAL_PURPOSE) {
                                appTheme.buttonSeeMandatoryPurpose ?: context.getString(R.string.appconsent_consentable_list_see_mandatory_purpose, consentables.size)
                            } else {
                                appTheme.buttonSeeMandatoryFeature ?: context.getString(R.string.appconsent_consentable_list_see_mandatory_feature, consentables.size)
                            }
                    // The existing paint flags are ORed with the underline flag, so the other
                    // flags are kept.
                    findViewById<AppCompatTextView>(R.id.text_mandatory).paintFlags = findViewById<AppCompatTextView>(R.id.text_mandatory).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    // The click reports the type of the first item, the same type that chose the
                    // text.
                    findViewById<AppCompatTextView>(R.id.text_mandatory).setOnClickListener {
                        listener.onClickMandatory(this@apply.type)
                    }
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return R.layout.card_mandatory
        }
    }

    /**
     * Both footer buttons take buttonBorderColor as their text colour. This is set once when the
     * holder is created.
     */
    inner class FooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        init {
            with(itemView) {
                findViewById<AppCompatButton>(R.id.refuse_all).setTextColor(appTheme.buttonBorderColor)
                findViewById<AppCompatButton>(R.id.accept_all).setTextColor(appTheme.buttonBorderColor)
            }
        }
    }

    /**
     * Always shows exactly one footer card. Its texts and click handlers are set again on each
     * bind from the current theme values.
     */
    inner class FooterAdapter(val listener: FooterListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.card_footer, parent, false)
            return FooterViewHolder(v)
        }

        /**
         * The button labels come straight from the theme's accept-all and deny-all texts, and each
         * button is underlined like the mandatory link.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView) {
                findViewById<AppCompatButton>(R.id.refuse_all).paintFlags = findViewById<AppCompatButton>(R.id.refuse_all).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                findViewById<AppCompatButton>(R.id.refuse_all).text = appTheme.buttonDenyAllText
                findViewById<AppCompatButton>(R.id.accept_all).paintFlags = findViewById<AppCompatButton>(R.id.accept_all).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                findViewById<AppCompatButton>(R.id.accept_all).text = appTheme.buttonAcceptAllText
                findViewById<AppCompatButton>(R.id.refuse_all).setOnClickListener {
                    listener.refuseAll()
                }
                findViewById<AppCompatButton>(R.id.accept_all).setOnClickListener {
                    listener.acceptAll()
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return R.layout.card_footer
        }

        override fun getItemCount(): Int {
            return 1
        }
    }

    /**
     * Shows the banner inline when displayActionInline is true. The state fields below are read on
     * each bind, so update calls take effect by rebinding the card.
     */
    inner class BannerActionAdapter(private val displayActionInline: Boolean, val listener: NoticeBannerView.OnClickButtonListener):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        /**
         * Set to true by updateBannerUI and never set back to false.
         */
        private var enableBannerButtons = false
        /**
         * Starts empty, so the counter view is shown with no text until updateConsentableCounter
         * is called.
         */
        private var consentableCounter: String = ""

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerActionViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.card_banner, parent, false)
            return BannerActionViewHolder(v)
        }

        override fun getItemCount(): Int {
            return if (displayActionInline) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView){
                // The listener is set again on every bind, because a recycled or newly created
                // card view would not have it.
                findViewById<NoticeBannerView>(R.id.banner).setOnClickButtonListener(listener)
                // Once the adapter has been flagged, every later rebind calls updateBannerUI on
                // the view again, not just the first bind.
                if (enableBannerButtons) {
                    findViewById<NoticeBannerView>(R.id.banner).updateBannerUI()
                }
                findViewById<AppCompatTextView>(R.id.text_consent_counter).text = consentableCounter
                findViewById<AppCompatTextView>(R.id.text_consent_counter).visibility = View.VISIBLE
            }
        }

        /**
         * Records the flag, then asks for the last item to be rebound. With one card, itemCount-1
         * is position 0, the banner card.
         */
        fun updateBannerUI() {
            enableBannerButtons = true
            notifyItemChanged(itemCount-1)
        }

        /**
         * The new text is only stored here; it appears when the rebind requested below runs
         * onBindViewHolder.
         */
        fun updateConsentableCounter(consentableCounter: String) {
            this.consentableCounter = consentableCounter
            notifyItemChanged(itemCount-1)
        }

        override fun getItemViewType(position: Int): Int {
            return R.layout.card_banner
        }
    }
}
