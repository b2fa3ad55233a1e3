package fr.fenbelix.crosswords.data.broadcasts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import fr.fenbelix.crosswords.data.workers.SevenDailyWorker
import fr.fenbelix.crosswords.utils.Utils
import java.util.concurrent.TimeUnit

/**
 * Broadcast Receiver scheduling the seven daily work once a day
 */
class BackgroundUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing extra or null intent yields -1 or null, which never equals SHOW_SEVEN_DAILY,
        // so stray broadcasts do nothing.
        val msgValue = intent?.getIntExtra(Intent.EXTRA_TEXT, -1)
        if (msgValue == SHOW_SEVEN_DAILY) {
            SevenDailyWorker.scheduleWork()
        }
    }

    companion object {

        //Extra value requesting the seven daily work
        const val SHOW_SEVEN_DAILY = 1

        const val HOUR_OF_EXECUTION = 8L
        const val MINUTES_OF_EXECUTION = 0L

        /**
         * Set the alarm up to perform the background update at the HOUR_OF_EXECUTION o' clock
         *
         * @param context [Context]
         */
        fun setupUpdate(context: Context) {
            //Prepare Intent
            val intent = Intent(context, BackgroundUpdateReceiver::class.java).apply {
                putExtra(Intent.EXTRA_TEXT, SHOW_SEVEN_DAILY)
            }
            // Request code 1 plus FLAG_UPDATE_CURRENT makes every call reuse the same
            // PendingIntent, so the cancel below removes any alarm set earlier.
            val pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            //Get the AlarmManager service
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling first keeps repeated setupUpdate calls from stacking several daily
            // alarms.
            am.cancel(pendingIntent)

            val currentTime = System.currentTimeMillis()

            //Prepare the time to schedule alarm, and schedule next day if already passed
            val timeOfExecution =
                Utils.getTimeMillisOfStartDay() + TimeUnit.HOURS.toMillis(HOUR_OF_EXECUTION) + TimeUnit.MINUTES.toMillis(
                    MINUTES_OF_EXECUTION
                )
            // If 8:00 today has already passed, e.g. at 9:30, the first run moves to 8:00
            // tomorrow; a past trigger time would fire at once.
            val finalTimeOfExecution =
                if (timeOfExecution < currentTime) timeOfExecution + TimeUnit.DAYS.toMillis(1) else timeOfExecution

            //Schedule the alarm
            am.setInexactRepeating(
                AlarmManager.RTC,
                finalTimeOfExecution,
                TimeUnit.DAYS.toMillis(1),
                pendingIntent
            )
        }
    }
}
