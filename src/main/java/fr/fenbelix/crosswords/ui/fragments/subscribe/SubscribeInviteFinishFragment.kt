/*
 * Final screen of the subscription invite, offering a return button and one button that opens or
 * installs an external app named by a fixed package string. The second button's label is chosen
 * when the activity is created, depending on whether that package is installed. Clicking it logs
 * an action event before handing off to Utils.openOrInstallApp. Each start logs a premium landing
 * screen view.
 */
package fr.fenbelix.crosswords.ui.fragments.subscribe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.Utils

class SubscribeInviteFinishFragment : BaseFragment(), View.OnClickListener {
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscribe_invite_finish, container, false)
    }
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        // Listeners are attached here, once the view exists, and both buttons route to onClick
        // below.
        view!!.findViewById<TextView>(R.id.subscribe_invite_finish_return_button).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.subscribe_invite_finish_download_open_button).setOnClickListener(this)
        
        // The label is only set here, so it reflects whether the package was installed when this
        // ran.
        if (Utils.isAppInstalled(lifecycleActivity, "fr.fentefen.lefigarov3")) {
            view!!.findViewById<TextView>(R.id.subscribe_invite_finish_download_open_button).text = getString(R.string.subscribe_invite_finish_open_button)
        } else {
            view!!.findViewById<TextView>(R.id.subscribe_invite_finish_download_open_button).text = getString(R.string.subscribe_invite_finish_download_button)
        }
    }
    
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.subscribe_invite_finish_return_button -> lifecycleActivity?.onBackPressed()
            R.id.subscribe_invite_finish_download_open_button -> {
                val params = Bundle()
                params.putString("appId", "fr.fentefen.lefigarov3")
                params.putString("appName", "Le Fenbelix")
                // The event is logged before the open-or-install call so it is recorded whichever
                // path that call takes.
                Stats.logActionEvent(context, "OpenExternalApp", params)
                Utils.openOrInstallApp(lifecycleActivity, "fr.fentefen.lefigarov3")
            }
        }
    }
    
    override fun onStart() {
        super.onStart()
        Stats.logScreenEvent(context, "PremiumLandingView", null)
    }
    
    override fun populateArguments(savedInstanceState: Bundle?) { /* NOOP */
    }
    
    override fun restoreState(savedInstanceState: Bundle?) { /* NOOP */
    }
    
    override fun saveState(outState: Bundle?) { /* NOOP */
    }
    
    companion object {
        
        /**
         * Tag used by SubscribeInviteStartFragment when it puts this fragment into the container.
         */
        val TAG = "SubscribeInviteFinishFragment"
        
        fun newInstance(): SubscribeInviteFinishFragment {
            return SubscribeInviteFinishFragment()
        }
    }
}
