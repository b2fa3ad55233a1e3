package com.fenmelio.appconsent.ui.ui.notice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.ConsentableType
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableAdapter
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableListActivity
import com.fenmelio.appconsent.ui.ui.consentable.inLanguage
import com.fenmelio.appconsent.ui.ui.consentable.mandatory.MandatoryActivity
import com.fenmelio.appconsent.ui.ui.consentable.stack.StackActivity
import com.fenmelio.appconsent.ui.ui.consentable.toRow
import com.fenmelio.appconsent.ui.ui.finish.FinishActivity
import com.fenmelio.appconsent.ui.ui.vendor.list.VendorListActivity
import com.fenmelio.appconsent.ui.view.NoticeBannerView
import kotlinx.coroutines.flow.first

/**
 * The notice: the stacks and purposes, then the special features, each with its switch; links to
 * the mandatory ones; accept all or refuse all; and the banner that saves once every choice is
 * made, or opens the partners.
 */
internal class NoticeActivity : ConsentableListActivity(), NoticeAdapter.DescriptionListener,
    NoticeAdapter.MandatoryListener, NoticeAdapter.FooterListener, NoticeBannerView.OnClickButtonListener {
    companion object {
        fun getStartIntent(context: Context) = Intent(context, NoticeActivity::class.java)
    }

    private val noticeAdapter = NoticeAdapter()
    /**
     * One instance each, so that displayHeader removes the very header that was added and
     * showChoices updates the banner that is shown.
     */
    private val header by lazy { noticeAdapter.DescriptionHeaderAdapter(true, this) }
    private val banner by lazy { noticeAdapter.BannerActionAdapter(true, this) }
    private val purposes = ConsentableAdapter()
    private val specialFeatures = ConsentableAdapter()
    private lateinit var adapter: ConcatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = appConsentTheme.noticeActionBarTitle
        // The mandatory links are built once from the cache here; showChoices never refreshes
        // them.
        val consentables = appConsentCore.getConsentablesInCache()
        // This order sets the screen: header, data label, stacks and purposes, special-purpose
        // link, other label, special features, feature link, footer, banner.
        adapter = ConcatAdapter(header, noticeAdapter.LabelAdapter(appConsentTheme.noticeLabelDataCollectionText, true),
            purposes, noticeAdapter.DisplayMandatoryAdapter(consentables.filter { it.type == ConsentableType.SPECIAL_PURPOSE }, this),
            noticeAdapter.LabelAdapter(appConsentTheme.noticeLabelOtherUsageText, true), specialFeatures,
            noticeAdapter.DisplayMandatoryAdapter(consentables.filter { it.type == ConsentableType.FEATURE }, this),
            noticeAdapter.FooterAdapter(this), banner)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        showChoices()
    }

    // The geolocation purposes have their own notice.
    override fun showChoices() {
        val consent = appConsentCore.getConsentInCache()
        // A purpose inside a stack appears only through its stack's row, never on its own.
        val inStacks = consent.stacks.flatMap { stack -> stack.consentables.map { it.id } }
        val choices = consent.consentables.filter {
            !it.isGeolocation && (it.type == ConsentableType.PURPOSE || it.type == ConsentableType.SPECIAL_FEATURE)
        }
        purposes.rows = consent.stacks.map { stack ->
            ConsentableAdapter.Row(stack.name.inLanguage(), stack.status, {
                // The stack status is awaited before the rows are rebuilt from the cache.
                launch { appConsentCore.setStackStatus(stack.id, it).first(); showChoices() }
            }) { startActivity(StackActivity.getStartIntent(this, stack.id)) }
        } + choices.filter { it.type == ConsentableType.PURPOSE && it.id !in inStacks }.map { it.toRow(this) }
        specialFeatures.rows = choices.filter { it.type == ConsentableType.SPECIAL_FEATURE }.map { it.toRow(this) }
        // The count covers every choice, including purposes shown only through stacks; for
        // example, 3 decided of 5 gives "3/5".
        banner.updateConsentableCounter("${choices.count { it.status != ConsentStatus.PENDING }}/${choices.size}")
        // The banner is updated only when nothing is pending; with no choices at all, none() is
        // true and it updates too.
        if (choices.none { it.status == ConsentStatus.PENDING }) banner.updateBannerUI()
    }

    override fun displayHeader(display: Boolean) {
        // Only removal happens here; true leaves the header where it is.
        if (!display) adapter.removeAdapter(header)
    }

    override fun onClickMandatory(type: ConsentableType) = startActivity(MandatoryActivity.getStartIntent(this, type))

    override fun acceptAll() = launch {
        appConsentCore.acceptAll().first()
        showChoices()
    }

    override fun refuseAll() = launch {
        appConsentCore.refuseAll().first()
        showChoices()
    }

    override fun onClickSaveButton() = launch {
        appConsentCore.saveConsents().first()
        startActivity(FinishActivity.getStartIntent(this))
        finish()
    }

    override fun onClickDisplayByVendor() = startActivity(VendorListActivity.getStartIntent(this))
}
