/*
 * Builds the settings tab. Its rows handle login, account creation, logout, premium offers, night
 * mode, personal data, contact and FAQ, and a switch mirrors the stored notification flag.
 * setViews shows either the login/create rows or the logout row plus user details, depending on
 * whether Commons.user is set. It also hides the premium offer or chooses between the full and
 * limited one, from Utils.isPremium and premiumLevel. A local broadcast receiver lives from
 * onStart to onStop and reruns setViews when a login or create action arrives. The switch is saved
 * only in onStop, where a changed value is committed and logged, then followed by
 * Utils.subscribeToPush.
 */
package fr.fenbelix.crosswords.ui.fragments.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fr.fenbelix.crosswords.BuildConfig
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class SettingsFragment : BaseFragment(), View.OnClickListener {

    /**
     * Registered only between onStart and onStop. It refreshes the account and premium rows when
     * the login or create flows broadcast their action, since Commons.user may have changed.
     */
    private val feedbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "fenbelix.action.LOGIN" || intent.action == "fenbelix.action.CREATE") {
                setViews()
            }
        }
    }

    companion object {

        /**
         * Every id here must exist in fragment_settings, or the findViewById result is null and
         * setting the listener throws. All of them are routed to onClick.
         */
        val VIEW_CLICK_IDS = intArrayOf(
                R.id.crosswords_settings_user_login,
                R.id.crosswords_settings_user_create,
                R.id.crosswords_settings_user_logout,
                R.id.crosswords_settings_premium_info,
                R.id.crosswords_settings_limited_premium_info,
                R.id.crosswords_settings_night_mode,
                R.id.crosswords_settings_general_gprd,
                R.id.crosswords_settings_general_contact,
                R.id.crosswords_settings_general_faq
        )

        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

    }

    override fun populateArguments(savedInstanceState: Bundle?) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        for (id in VIEW_CLICK_IDS) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        val swipeSwitch = view.findViewById<View>(R.id.crosswords_settings_general_notifications_switch) as SwitchCompat
        // A missing key and a missing context both show the switch as on. This matches the true
        // default that onStop uses when it compares.
        swipeSwitch.isChecked = context?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                ?.getBoolean("fr.fenbelix.crosswords.prefs_save.notification", true) ?: true

        return view
    }

    override fun saveState(outState: Bundle?) {
    }

    override fun restoreState(savedInstanceState: Bundle?) {
    }

    override fun getTabId(): Int {
        return R.id.bottom_bar_settings
    }

    /**
     * Dispatches by view id. A null view or an unmatched id does nothing.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.crosswords_settings_user_login) {
            openLoginCreate(false)
        } else if (v?.id == R.id.crosswords_settings_user_create) {
            openLoginCreate(true)
        } else if (v?.id == R.id.crosswords_settings_user_logout) {
            // Logout opens the logout web view, removes the stored token and user, and nulls the
            // in-memory user and token fields. Stats.setGlobalProperties is called only after
            // Commons.user and the tokens have been cleared.
            ActivityHelper.openLogoutWebViewActivity(lifecycleActivity)
            Utils.removeAgoraToken(requireActivity())
            Utils.removeUser(requireActivity())
            Commons.user = null
            Commons.sAgoraRefreshToken = null
            Commons.sAgoraToken = null
            Stats.setGlobalProperties(lifecycleActivity)
            Stats.logActionEvent(context, "LogoutUser", null)
            lifecycleActivity?.apply {
                // Saved password, mail and user data are overwritten with empty strings rather
                // than removed. apply() writes asynchronously, and the following setViews hides
                // the user rows because Commons.user is now null.
                getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putString("fr.fenbelix.crosswords.prefs_save.password", "")
                        ?.putString("fr.fenbelix.crosswords.prefs_save.mail", "")
                        ?.putString("fr.fenbelix.crosswords.prefs_save.user_data_new", "")
                        ?.apply()
            }
            setViews()
        } else if (v?.id == R.id.crosswords_settings_premium_info) {
            ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "parameters", "Other")
        } else if (v?.id == R.id.crosswords_settings_limited_premium_info) {
            ActivityHelper.openLimitedPremiumActivity(lifecycleActivity)
        } else if (v?.id == R.id.crosswords_settings_night_mode) {
            // The night-mode screen is added over R.id.container and pushed on the back stack. Its
            // back button then pops it, which runs its onDestroyView and saves a changed choice.
            val activity = lifecycleActivity
            if (activity != null) {
                activity.supportFragmentManager.beginTransaction()
                        .add(R.id.container, NightModeFragment.newInstance(), null)
                        .addToBackStack(null)
                        .commit()
            }
        } else if (v?.id == R.id.crosswords_settings_general_faq) {
            Stats.logActionEvent(context, "ClickParametersLegal", null)
            ActivityHelper.openWebViewActivity(lifecycleActivity, "https://faq.jeux.example/aide-et-support")
        } else if (v?.id == R.id.crosswords_settings_general_gprd) {
            Stats.logActionEvent(context, "ClickPersonalData", null)
            // Nothing happens when Commons.sAppConsent is null.
            Commons.sAppConsent?.presentNotice(true)
        } else if (v?.id == R.id.crosswords_settings_general_contact) {
            Stats.logActionEvent(context, "ContactUs", null)
            // The mail body is filled with the app version name, device model, OS release, and the
            // user's id and stat category. The last two are empty when no user is logged in.
            Utils.sendMail(
                    lifecycleActivity,
                    arrayOf("support@jeux.example"),
                    getString(R.string.contact_mail_subject),
                    getString(R.string.contact_mail_text,
                            BuildConfig.VERSION_NAME,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            Commons.user?.id ?: "",
                            Commons.user?.getStatCategory() ?: ""))
        }
    }

    /**
     * Picks the flow from stored subscription data. When both the subscription token and id are
     * non-empty, the subscription-linked login screen opens and isCreate is ignored. Otherwise the
     * web view opens in create or login mode. For example, a stored token without an id still goes
     * to the web view.
     */
    private fun openLoginCreate(isCreate: Boolean) {
        val prefs = lifecycleActivity?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
        val token = prefs?.getString("fr.fenbelix.crosswords.prefs_save.subscription_token", "") ?: ""
        val idSubscription = prefs?.getString("fr.fenbelix.crosswords.prefs_save.subscription_id", "") ?: ""
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(idSubscription)) {
            ActivityHelper.openLoginCreateSubscriptionActivity(lifecycleActivity, "parameters")
        } else {
            ActivityHelper.openLoginWebViewActivity(lifecycleActivity, isCreate, "parameters")
        }
    }

    /**
     * The receiver lives from here until onStop. setViews and the screen stat run on every start,
     * so changes made in screens opened from here show on return.
     */
    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter()
        intentFilter.addAction("fenbelix.action.LOGIN")
        intentFilter.addAction("fenbelix.action.CREATE")
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(feedbackReceiver, intentFilter)
        this.setViews()
        this.sendStat()
    }

    /**
     * The receiver is unregistered first. The notification switch is then saved here rather than
     * on each toggle.
     */
    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(feedbackReceiver)
        if (view != null) {
            val swipeSwitch =
                    requireView().findViewById<View>(R.id.crosswords_settings_general_notifications_switch) as SwitchCompat
            val preferences = context?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
            // Acts only when the switch differs from the stored flag, which defaults to true. For
            // example, stored true with the switch off commits false and logs UnregisterPush. With
            // no context, the safe calls skip the write, but the event is still logged and
            // subscribeToPush still runs.
            if (preferences == null || swipeSwitch.isChecked != preferences.getBoolean("fr.fenbelix.crosswords.prefs_save.notification", true)) {
                context?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putBoolean("fr.fenbelix.crosswords.prefs_save.notification", (requireView().findViewById<View>(R.id.crosswords_settings_general_notifications_switch) as SwitchCompat).isChecked)
                        ?.commit()
                Stats.logActionEvent(context,
                        if ((requireView().findViewById<View>(R.id.crosswords_settings_general_notifications_switch) as SwitchCompat).isChecked) "RegisterPushSuccess" else "UnregisterPush",
                        Bundle().apply {
                            putString("value", "Notifications")
                        })
                // Called after the synchronous commit, so the stored notification flag is already
                // updated when it runs.
                Utils.subscribeToPush(lifecycleActivity)
            }
        }
    }

    private fun sendStat() {
        Stats.logScreenEvent(context, "MonCompteHP", null)
    }

    /**
     * Reaches views through requireView, so it needs a live view. Its callers are onStart, the
     * receiver that exists only until onStop, and the logout click.
     */
    private fun setViews() {
        // Premium users see no offer. Otherwise premiumLevel 1 shows the limited offer instead of
        // the full one, and any other level, or no user, shows the full offer.
        if (Utils.isPremium()) {
            requireView().findViewById<LinearLayout>(R.id.crosswords_settings_premium_layout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.crosswords_settings_premium_layout).visibility = View.VISIBLE
            if (Commons.user?.premiumLevel == 1) {
                requireView().findViewById<FrameLayout>(R.id.crosswords_settings_premium_info_layout).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.crosswords_settings_limited_premium_info_layout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<FrameLayout>(R.id.crosswords_settings_premium_info_layout).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.crosswords_settings_limited_premium_info_layout).visibility = View.GONE
            }
        }

        // Logged out, the login and create rows are shown and the logout row and user details are
        // hidden. Logged in, this is reversed, and the name and mail are filled from Commons.user.
        if (Commons.user == null) {
            requireView().findViewById<FrameLayout>(R.id.crosswords_settings_user_login_layout).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.crosswords_settings_user_create_layout).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.crosswords_settings_user_logout_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.crosswords_settings_user_layout).visibility = View.GONE
        } else {
            requireView().findViewById<FrameLayout>(R.id.crosswords_settings_user_login_layout).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.crosswords_settings_user_create_layout).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.crosswords_settings_user_logout_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.crosswords_settings_user_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.crosswords_settings_user_name).text = Commons.user?.username
            requireView().findViewById<TextView>(R.id.crosswords_settings_user_mail).text = Commons.user?.email
        }
    }
}
