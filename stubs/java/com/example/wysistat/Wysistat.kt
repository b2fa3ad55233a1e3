// Stand-in for the Wysistat audience-measurement SDK, which no registry serves, with only the members
// that the app calls: a page view is written to the log instead of being sent to the service.
package com.example.wysistat

import android.content.Context
import android.util.Log

class Wysistat(context: Context?, private val account: String, private val pageName: String) {
    fun send() {
        // Tests match this tag and format.
        Log.i("Wysistat", "$account: $pageName")
    }
}
