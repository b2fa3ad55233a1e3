/*
 * Shows a dialog with a premium button and a cancel button: premium opens the subscription screen
 * with this dialog's source and the fixed type "7_letter", then dismisses, while cancel only
 * dismisses. The source comes in through the arguments set by newInstance and is kept across
 * recreation under the same "source" key. Each onStart sizes the dialog to 90% of the screen width
 * and logs a screen view, and closing the view turns immersive mode back on in the host.
 */
package fr.fenbelix.crosswords.ui.dialogs

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.ImmersiveMode
import fr.fenbelix.crosswords.ui.fragments.lifecycleActivity
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class GamesLimitDialog : BaseDialog(), View.OnClickListener {

    private var gameLabel: String? = null
    private var source = ""

    override fun saveState(outState: Bundle?) {
        outState?.putString("source", source)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        source = savedInstanceState?.getString("source") ?: ""
    }

    /**
     * Arguments are read through restoreState because newInstance stores the source under the same
     * "source" key that saveState writes; a missing key leaves an empty source.
     */
    override fun populateArguments(arguments: Bundle?) {
        restoreState(arguments)
    }

    override fun onStart() {
        super.onStart()
        resizeScreen()
        sendStat()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_games_limit, container, false)
        view.findViewById<View>(R.id.games_limit_button_premium).setOnClickListener(this)
        view.findViewById<View>(R.id.games_limit_button_cancel).setOnClickListener(this)
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resizeScreen()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Copied to a local value so the is-check can smart-cast it to ImmersiveMode.
        val lifecycleActivity = lifecycleActivity
        // The system bars may show again while a dialog is up, so a host that implements
        // ImmersiveMode hides them again once the dialog view is gone.
        if (lifecycleActivity is ImmersiveMode) lifecycleActivity.enableImmersiveMode()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.games_limit_button_premium -> {
                // The host activity receives the source passed to newInstance, plus the fixed
                // "7_letter".
                ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity as Activity, source, "7_letter")
                dismiss()
            }
            R.id.games_limit_button_cancel -> dismiss()
        }
    }

    private fun resizeScreen() {
        // The width is set on the parent of games_dialog_view: on a 1080 px wide screen, 1080 ×
        // 0.9 = 972 px. It is run again on configuration changes because the screen width changes
        // with rotation.
        val dialogView = view?.findViewById<View>(R.id.games_dialog_view)?.parent
        (dialogView as View).layoutParams.width = (Utils.getScreenWidth(lifecycleActivity as Context) * 0.9f).toInt()
        Utils.makeDialogBackground(this)
    }

    companion object {
        const val TAG = "GamesLimitDialog"

        fun newInstance(source: String): GamesLimitDialog {
            val dialog = GamesLimitDialog()
            val args = Bundle()
            args.putString("source", source)
            dialog.arguments = args
            return dialog
        }
    }

    private fun sendStat() {
        // Both stat values are fixed, "All" and "7_letter", whatever the source.
        Stats.logScreenEvent(context, "GameLimitView", Bundle().apply {
            putString("gameLabel", "All")
            putString("gameType", "7_letter")
        })
    }
}
