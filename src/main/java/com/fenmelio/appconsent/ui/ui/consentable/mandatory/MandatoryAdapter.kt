/*
 * Provides two single-row RecyclerView adapters that show header text for mandatory consentables,
 * picking strings from the ConsentableType given to MandatoryAdapter. Both inner adapters read
 * that type and a lazily fetched theme from the enclosing instance, so an outer MandatoryAdapter
 * must exist before either can be created. Each bind sets the text again and overrides the text
 * colour only when the theme's colour differs from the dark grey resource.
 */
package com.fenmelio.appconsent.ui.ui.consentable.mandatory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.di.UIInjector

class MandatoryAdapter(
    private val consentableType: ConsentableType
) {

    /**
     * Resolved on the first bind rather than at construction, then shared by both inner adapters.
     */
    private val theme by lazy { UIInjector.provideAppConsentTheme() }

    inner class DescriptionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ConsentableMandatoryHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class DescriptionHeaderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            // The layout id doubles as the view type; with one row and one type,
            // onCreateViewHolder ignores viewType.
            return R.layout.item_mandatory_header
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionHeaderViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_mandatory_header, parent, false)
            return DescriptionHeaderViewHolder(view)
        }

        /**
         * Always exactly one row, so position is never consulted when binding.
         */
        override fun getItemCount() = 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Any type other than SPECIAL_PURPOSE or FEATURE leaves the header empty instead of
            // failing.
            holder.itemView.findViewById<AppCompatTextView>(R.id.mandatory_header_text).text = when (consentableType) {
                ConsentableType.SPECIAL_PURPOSE -> holder.itemView.resources.getString(R.string.appconsent_mandatory_purpose_header)
                ConsentableType.FEATURE -> holder.itemView.resources.getString(R.string.appconsent_mandatory_feature_header)
                else -> ""
            }
            // When the theme colour equals dark grey, the layout's own text colour is kept
            // untouched.
            if(theme.textColor != ContextCompat.getColor(holder.itemView.context, R.color.appconsent_dark_grey)) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.mandatory_header_text).setTextColor(theme.textColor)
            }
        }

    }

    inner class ConsentableMandatoryHeaderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            // A different layout id from the description header, so the two rows report distinct
            // view types.
            return R.layout.item_mandatory_consentable_header
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentableMandatoryHeaderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mandatory_consentable_header, parent, false)
            return ConsentableMandatoryHeaderViewHolder(view)
        }

        override fun getItemCount() = 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Same type mapping as the description header, but with the label strings.
            holder.itemView.findViewById<AppCompatTextView>(R.id.text_mandatory_consentable_header).text = when (consentableType) {
                ConsentableType.SPECIAL_PURPOSE -> holder.itemView.resources.getString(R.string.appconsent_mandatory_label_purpose)
                ConsentableType.FEATURE -> holder.itemView.resources.getString(R.string.appconsent_mandatory_label_feature)
                else -> ""
            }
            // Same colour rule as the description header: only a non-default theme colour is
            // applied.
            if(theme.textColor != ContextCompat.getColor(holder.itemView.context, R.color.appconsent_dark_grey)) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.text_mandatory_consentable_header).setTextColor(theme.textColor)
            }
        }

    }

}
