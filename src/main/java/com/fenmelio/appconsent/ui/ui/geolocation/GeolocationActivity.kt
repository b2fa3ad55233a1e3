package com.fenmelio.appconsent.ui.ui.geolocation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableAdapter
import com.fenmelio.appconsent.ui.ui.consentable.ConsentableListActivity
import com.fenmelio.appconsent.ui.ui.consentable.toRow
import com.fenmelio.appconsent.ui.ui.finish.FinishActivity
import com.fenmelio.appconsent.ui.view.GeolocationBannerView
import kotlinx.coroutines.flow.first

/**
 * The geolocation notice: loads the consent, then lists the geolocation purposes above the banner
 * that accepts or denies them all, or saves the choices made.
 */
internal class GeolocationActivity : ConsentableListActivity(R.layout.activity_load),
    GeolocationBannerView.OnClickGeolocButtonListener {
    companion object {
        // A new task, since the app may start it from a context that is no activity.
        fun getStartIntent(context: Context, force: Boolean) = Intent(context, GeolocationActivity::class.java)
            .putExtra(EXTRA_FORCE, force).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private val purposes = ConsentableAdapter()
    /**
     * A getter, so every read filters the current cache again and sees statuses set since the last
     * read.
     */
    private val geoPurposes get() = appConsentCore.getConsentablesInCache().filter { it.isGeolocation }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list and the banner exist only after setContentView in this block, so they are
        // looked up and wired here.
        load(appConsentCore::needUserLocationConsents) {
            setContentView(R.layout.activity_geolocation)
            findViewById<View>(android.R.id.content).setBackgroundColor(appConsentTheme.geoNoticeBackgroundColor)
            findViewById<RecyclerView>(R.id.recycler_view).adapter = purposes
            findViewById<GeolocationBannerView>(R.id.geo_banner_view).setOnClickButtonListener(this)
            showChoices()
        }
    }

    // The banner is there once the consent is loaded.
    override fun showChoices() {
        purposes.rows = geoPurposes.map { it.toRow(this) }
        // The lookup is nullable because onRestart can call showChoices before the load block has
        // set this layout.
        findViewById<GeolocationBannerView?>(R.id.geo_banner_view)?.setGeoPurposes(geoPurposes)
    }

    override fun onClickAccept() = save(ConsentStatus.ALLOWED)

    override fun onClickDeny() = save(ConsentStatus.DISALLOWED)

    override fun onClickSave() = save(null)

    // Gives every geolocation purpose the status (none: keeps the choices), then saves.
    private fun save(status: ConsentStatus?) = launch {
        // Each status change is awaited before the next, and all of them before saveConsents, so
        // the save sees every purpose already set.
        if (status != null) geoPurposes.forEach { appConsentCore.setConsentableStatus(it.id, status).first() }
        appConsentCore.saveConsents().first()
        // The finish screen opens only after the save completes, and finish() takes this notice
        // off the back stack.
        startActivity(FinishActivity.getStartIntent(this))
        finish()
    }
}
