/*
 * Builds the header rows for a consentable's detail list as three RecyclerView adapters, each with
 * exactly one row or none. All of them read fields copied from the Consentable given to
 * HeaderAdapter's constructor, and a theme obtained from UIInjector. DescriptionHeaderAdapter
 * shows the description and opens a dialog with the legal text. VendorHeaderAdapter shows a switch
 * and its label, and VendorLITHeaderAdapter shows a reject button. Because they are inner classes,
 * each adapter is created through a HeaderAdapter instance and shares its fields, while the switch
 * and reject events go to the listeners passed in.
 */
package com.fenmelio.appconsent.ui.ui.consentable.detail

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.core.model.Vendor
import com.fenmelio.appconsent.ui.AppConsentTheme
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.listener.SwitchViewListener
import com.fenmelio.appconsent.ui.view.RejectButtonView
import com.fenmelio.appconsent.ui.view.SwitchView
import java.util.Locale

internal class HeaderAdapter(consentable: Consentable) {

    internal val descriptionLegal = consentable.descriptionLegal
    private val description = consentable.description
    /**
     * Keeps only vendors whose isLegVendor is true. When this list is empty,
     * VendorLITHeaderAdapter reports zero rows, so its header never appears.
     */
    private val legVendors = consentable.vendors.filter(Vendor::isLegVendor)

    /**
     * Lazy, so UIInjector is asked for the theme on first use, during the first bind, rather than
     * when HeaderAdapter is constructed.
     */
    internal val theme: AppConsentTheme by lazy { UIInjector.provideAppConsentTheme() }

    private val type = consentable.type
    /**
     * These status values are read once at construction. Later changes to the Consentable do not
     * reach VendorHeaderAdapter, which binds this copy every time.
     */
    private val status = consentable.status
    private val legIntStatus = consentable.legIntStatus

    inner class DescriptionHeaderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = 1

        override fun getItemViewType(position: Int) = R.layout.item_consentable_detail_header

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionHeaderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_consentable_detail_header, parent, false)
            return DescriptionHeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView) {
                // Texts are looked up by the default locale's language code; for example a French
                // locale gives "fr". If the map has no such key, the first value in iteration
                // order is used. If the map is empty, the text becomes null.
                val language = Locale.getDefault().language

                findViewById<AppCompatTextView>(R.id.text_consentable_detail_header).let {
                    it.text = description[language] ?: description.values.firstOrNull()
                    it.setTextColor(theme.textColor)
                }

                findViewById<AppCompatTextView>(R.id.text_consentable_detail_see_more).let {
                    it.text = theme.buttonLearnMoreText
                    // OR-ing the flag adds underline while keeping any paint flags the view
                    // already has.
                    it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    // The dialog looks up the legal text only when clicked, using the language
                    // captured at bind time. It falls back to the first value in the same way as
                    // the description.
                    it.setOnClickListener { view ->
                        AlertDialog.Builder(view.context)
                            .setMessage(descriptionLegal[language] ?: descriptionLegal.values.firstOrNull())
                            .setNeutralButton(theme.buttonClose) { dialog, _ -> dialog.dismiss() }
                            .create()
                            .show()
                    }
                }
            }
        }
    }

    inner class DescriptionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class VendorHeaderAdapter(private val listener: SwitchViewListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = 1

        override fun getItemViewType(position: Int) = R.layout.item_consentable_detail_vendor_header

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorHeaderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_consentable_detail_vendor_header, parent, false)
            return VendorHeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView) {
                // Status and listener are set on every bind, so a recycled header view gets them
                // again.
                findViewById<SwitchView>(R.id.switch_vendor_header).setStatus(status, false)
                findViewById<SwitchView>(R.id.switch_vendor_header).setSwitchListener(listener)
                // SPECIAL_PURPOSE and FEATURE hide the switch and use label_3, while every other
                // type shows it with label_1. Visibility is set in both branches, so a reused view
                // cannot keep GONE from an earlier bind.
                when (type) {
                    ConsentableType.SPECIAL_PURPOSE, ConsentableType.FEATURE -> {
                        findViewById<SwitchView>(R.id.switch_vendor_header).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.text_vendor_header).text = resources.getString(R.string.appconsent_consentable_details_label_3)
                    }
                    else -> {
                        findViewById<SwitchView>(R.id.switch_vendor_header).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.text_vendor_header).text = resources.getString(R.string.appconsent_consentable_details_label_1)
                    }
                }
                // The theme colour is applied only when it differs from the dark grey colour,
                // so the layout's own colour stays in that case.
                if (theme.textColor != ContextCompat.getColor(context, R.color.appconsent_dark_grey)) {
                    findViewById<AppCompatTextView>(R.id.text_vendor_header).setTextColor(theme.textColor)
                }
            }
        }
    }

    inner class VendorHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class VendorLITHeaderAdapter(private val listener: RejectButtonView.RejectButtonListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Shadows the outer status. It starts from legIntStatus and only submitStatus replaces it.
         */
        private var status = legIntStatus

        /**
         * Zero rows for SPECIAL_PURPOSE or FEATURE, or when no vendor passes isLegVendor;
         * otherwise one. For example, another type with two such vendors gives 1.
         */
        override fun getItemCount(): Int = when(type) {
            ConsentableType.SPECIAL_PURPOSE, ConsentableType.FEATURE -> 0
            else -> if (legVendors.isEmpty()) 0 else 1
        }

        override fun getItemViewType(position: Int) = R.layout.item_consentable_detail_vendor_lit_header

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorLITHeaderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_consentable_detail_vendor_lit_header, parent, false)
            return VendorLITHeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder.itemView) {
                findViewById<AppCompatTextView>(R.id.text_vendor_lit_header).setOnClickListener { view ->
                    AlertDialog.Builder(view.context)
                        .setMessage(R.string.appconsent_consentable_details_dialog_message)
                        .setNeutralButton(R.string.appconsent_consentable_details_dialog_close_button) { dialog, _ -> dialog.dismiss() }
                        .create()
                        .show()
                }
                // Same colour rule as the vendor header: the layout colour stays when the theme
                // colour equals dark grey.
                if (theme.textColor != ContextCompat.getColor(context, R.color.appconsent_dark_grey)) {
                    findViewById<AppCompatTextView>(R.id.text_vendor_lit_header).setTextColor(theme.textColor)
                }
                // reject receives true only for DISALLOWED; any other status passes false.
                findViewById<RejectButtonView>(R.id.reject_button).reject(status == ConsentStatus.DISALLOWED)
                findViewById<RejectButtonView>(R.id.reject_button).setRejectButtonListener(listener)
            }
        }

        /**
         * Only stores the value and requests no redraw, so the button shows the new status only
         * after the row is bound again.
         */
        fun submitStatus(newStatus: ConsentStatus) {
            this.status = newStatus
        }
    }

    inner class VendorLITHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
