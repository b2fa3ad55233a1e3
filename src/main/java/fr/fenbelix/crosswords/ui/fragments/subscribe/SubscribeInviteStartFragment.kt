/*
 * First screen of the subscription invite, offering to skip, create an account or log in, the last
 * two through a login web view. Each time it starts it checks Commons.user and, when a user is
 * already present, swaps itself for SubscribeInviteFinishFragment, so coming back from a
 * successful login moves the flow forward. Skip and create log action events before acting, while
 * login opens the web view without logging.
 */
package fr.fenbelix.crosswords.ui.fragments.subscribe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.ActivityHelper

class SubscribeInviteStartFragment : BaseFragment(), View.OnClickListener {
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_subscribe_invite_start, container, false)
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        view!!.findViewById<TextView>(R.id.subscribe_invite_skip).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.subscribe_invite_create).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.subscribe_invite_login).setOnClickListener(this)
    }
    
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.subscribe_invite_skip -> {
                Stats.logActionEvent(context, "ClickSkipSubscription", null)
                // Skip leaves through the activity's normal back handling.
                lifecycleActivity?.onBackPressed()
            }
            R.id.subscribe_invite_create -> {
                val params = Bundle()
                params.putString("location", "subscriptionLogin")
                Stats.logActionEvent(context, "ClickCreateAccountButton", params)
                // The create and login branches call the same helper, differing only in the
                // boolean flag and the label string passed.
                ActivityHelper.openLoginWebViewActivity(lifecycleActivity, true, "subscriptionCreate")
            }
            R.id.subscribe_invite_login -> ActivityHelper.openLoginWebViewActivity(lifecycleActivity, false, "subscriptionLogin")
        }
    }
    
    override fun onStart() {
        super.onStart()
        // This runs on every start, including the return from the login web view. The replacement
        // goes on the back stack and uses commitAllowingStateLoss, so it still commits after state
        // was saved, at the cost of the transaction possibly being lost on restore.
        if (Commons.user != null) {
            lifecycleActivity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.container, SubscribeInviteFinishFragment.newInstance(), SubscribeInviteFinishFragment.TAG)
                    ?.addToBackStack(null)
                    ?.commitAllowingStateLoss()
        }
        // Logged even when the branch above has just replaced this fragment.
        Stats.logScreenEvent(context, "ActivateSubscribeLandingView", null)
    }
    
    override fun populateArguments(savedInstanceState: Bundle?) { /* NOOP */
    }
    
    override fun restoreState(savedInstanceState: Bundle?) { /* NOOP */
    }
    
    override fun saveState(outState: Bundle?) { /* NOOP */
    }
    
    companion object {
        
        fun newInstance(): SubscribeInviteStartFragment {
            return SubscribeInviteStartFragment()
        }
    }
}
