package com.fenmelio.appconsent.ui.ui.introduction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenmelio.appconsent.ui.AppConsentActivity
import com.fenmelio.appconsent.ui.R
import com.fenmelio.appconsent.ui.di.UIInjector
import com.fenmelio.appconsent.ui.model.Response
import com.fenmelio.appconsent.ui.ui.finish.FinishActivity
import com.fenmelio.appconsent.ui.ui.notice.NoticeActivity
import com.fenmelio.appconsent.ui.util.dpToPx
import com.fenmelio.appconsent.ui.util.initButton

/**
 * First screen of the notice: accept all or refuse all, which saves and ends with the finish
 * screen, or go on to the notice to choose.
 */
internal class IntroductionActivity : AppConsentActivity(R.layout.activity_introduction) {
    companion object {
        fun getStartIntent(context: Context) = Intent(context, IntroductionActivity::class.java)
    }

    private val viewModel by lazy {
        ViewModelProvider(this, UIInjector.provideViewModelFactory()).get(IntroductionViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(android.R.id.content).setBackgroundColor(appConsentTheme.onboardingBackgroundColor)
        findViewById<AppCompatTextView>(R.id.text_introduction_title).text = appConsentTheme.introductionTitleText
        // Missing texts are skipped, so no blank paragraph appears; the texts that are present are
        // split by one empty line.
        findViewById<AppCompatTextView>(R.id.text_introduction).text = listOfNotNull(appConsentTheme.introductionText,
            appConsentTheme.introductionDetailsText, appConsentTheme.introductionConclusionText).joinToString("\n\n")
        setButton(R.id.accept_all, appConsentTheme.buttonAcceptAllText) { viewModel.acceptAll() }
        setButton(R.id.refuse_all, appConsentTheme.buttonDenyAllText) { viewModel.refuseAll() }
        setButton(R.id.button_configure, appConsentTheme.buttonConfigureText) {
            // The notice replaces this screen, so back does not return here.
            startActivity(NoticeActivity.getStartIntent(this))
            finish()
        }
        // Shared by both buttons: success opens the finish screen, and any state other than
        // Loading closes this one, errors included.
        val saved = Observer<Response<Boolean>> {
            if (it is Response.Success) startActivity(FinishActivity.getStartIntent(this))
            if (it !is Response.Loading) finish()
        }
        viewModel.acceptAll.observe(this, saved)
        viewModel.refuseAll.observe(this, saved)
    }

    private fun setButton(id: Int, text: String, onClick: () -> Unit) = findViewById<AppCompatButton>(id).apply {
        this.text = text
        // The corner value is 16dp converted to pixels for this screen's density.
        initButton(appConsentTheme.buttonTextColor, appConsentTheme.buttonBorderColor,
            appConsentTheme.buttonBackgroundColor, 16f.dpToPx(context))
        setOnClickListener { onClick() }
    }
}
