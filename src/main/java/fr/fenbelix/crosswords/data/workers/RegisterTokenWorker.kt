/*
 * Registers the stored Firebase messaging token and the device id with the server, together with
 * the environment and version strings. The last values the server accepted are kept in
 * preferences, and a request is sent only when any of the four differs from them. Without a stored
 * token the job first obtains one through Firebase and queues itself again; that later run does
 * the registration.
 */
package fr.fenbelix.crosswords.data.workers

import android.content.Context
import android.text.TextUtils

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.firebase.messaging.FirebaseMessaging

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.communication.RestClient
import fr.fenbelix.crosswords.utils.Utils

class RegisterTokenWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences(Commons.PREFS_DATA_SAVE, Context.MODE_PRIVATE)
        // A missing key reads as an empty string, which TextUtils.isEmpty treats the same as no
        // token.
        val previousToken = prefs.getString("fr.fenbelix.crosswords.data.token", "")
        val deviceId = Utils.getDeviceId(applicationContext)
        // With no stored token, one is requested asynchronously and another run is queued once the
        // listener has saved it. This run cannot register.
        if (TextUtils.isEmpty(previousToken)) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { newToken ->
                prefs.edit().putString("fr.fenbelix.crosswords.data.token", newToken).apply()
                scheduleWork()
            }
        }
        // Without network, a token or a device id the job does nothing further and still returns
        // success; nothing here schedules another attempt.
        if (Utils.isNetworkAvailable(applicationContext) && !TextUtils.isEmpty(previousToken) && !TextUtils.isEmpty(deviceId)) {
            // Example: a stored version of 1.0.8 no longer matches 1.0.9, so the token is sent
            // again even though it has not changed.
            if (!prefs.getString("fr.fenbelix.crosswords.data.last_send_device_id", "")
                    .equals(deviceId) || !prefs.getString("fr.fenbelix.crosswords.data.last_send_token", "")
                    .equals(previousToken) || !prefs.getString("fr.fenbelix.crosswords.data.last_send_env", "")
                    .equals("prod") || !prefs.getString(
                    "fr.fenbelix.crosswords.data.last_send_version",
                    ""
                ).equals("1.0.9")
            ) {
                // execute blocks this background thread until the server answers. A null client
                // gives a null response, so nothing is recorded.
                val response = RestClient.REST_REGISTER_TOKEN_CLIENT?.registerToken(
                    "prod",
                    "1.0.9",
                    deviceId!!,
                    previousToken!!
                )?.execute()
                // The sent values are recorded only once the server accepted them, so a failed
                // call is sent again on the next run.
                if (response?.isSuccessful == true) prefs.edit().putString("fr.fenbelix.crosswords.data.last_send_device_id", deviceId).putString(
                    "fr.fenbelix.crosswords.data.last_send_token", previousToken
                ).putString("fr.fenbelix.crosswords.data.last_send_env", "prod").putString(
                    "fr.fenbelix.crosswords.data.last_send_version", "1.0.9"
                ).apply()
            }
        }
        // Success is returned whether or not registration happened, so WorkManager does not retry
        // this request on its own.
        return Result.success()
    }

    companion object {
        fun scheduleWork() {
            val worker = OneTimeWorkRequest.Builder(RegisterTokenWorker::class.java).build()
            val workManager = WorkManager.getInstance()
            workManager.enqueue(worker)
        }
    }
}
