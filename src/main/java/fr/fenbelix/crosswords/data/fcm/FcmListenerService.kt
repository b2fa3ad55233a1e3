/*
 * Turns incoming Firebase data messages into local notifications, splitting them into crossword
 * pushes (both familyId and crosswordId present) and generic pushes. A push passes through a chain
 * of filters: a set of already shown keys kept in the "prefs_save" SharedPreferences, an age limit
 * taken from its timestamp, and the user's notification switch stored in the same preferences. The
 * notification is then built, with images downloaded into a private folder when an image URL is
 * sent. Crossword pushes are posted only after the crossword is found in the loaded data and is
 * allowed for the current premium state. createPushIntent builds the activity intent that opens
 * when the notification is tapped.
 */
package fr.fenbelix.crosswords.data.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.ui.activities.CrosswordActivity
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.utils.Utils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * FirebaseMessage Listener Service
 */
class FcmListenerService : FirebaseMessagingService() {

    /**
     * Only the data payload is read; any notification fields of the message are not used here.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sendNotification(remoteMessage.data)
    }

    /**
     * The token is only stored locally under its own preferences file; nothing here sends it
     * anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences("fr.fenbelix.crosswords.data", Context.MODE_PRIVATE).edit()
            .putString("fr.fenbelix.crosswords.data.token", token).apply()
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun sendNotification(data: Map<String, String?>) {
        // Every key may be missing, so each of these values can be null.
        val crosswordId = data["crosswordId"]
        val familyId = data["familyId"]
        val alert = data["message"]
        val title = data["title"]
        // An absent timestamp becomes "", which the age check below treats as "sent now".
        val timestamp = data["timestamp"] ?: ""
        val image = data["image"]
        val defaultTitle = getString(R.string.app_name)

        // Android requires that the set returned by getStringSet is not modified, so it is copied
        // into a new HashSet before keys are added.
        val pushesShown = getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
            .getStringSet("fr.fenbelix.crosswords.prefs_save.pushes_shown", HashSet<String>())
        val pushesShownUpdated = HashSet(pushesShown!!)

        //1: recurrent crossword push, 0: simple push
        val type = definePushType(data)

        // Since && binds tighter than ||, a crossword push passes only when its
        // "familyId_crosswordId" key is not yet in the shown set, while a generic push passes
        // whatever the set holds.
        if (type == Commons.GCM_TYPE_CROSSWORD && !pushesShownUpdated.contains(familyId + "_" + crosswordId) || type == Commons.GCM_TYPE_UNKNOWN) {
            //Valid notification cases
            if (!TextUtils.isEmpty(alert)) {
                // The timestamp is in seconds, e.g. "1500" becomes 1,500,000 ms; a non-numeric
                // value is reported and falls back to the current time, giving an age of zero.
                val pushTimeExecution = if (!TextUtils.isEmpty(timestamp)) {
                    try {
                        1000L * timestamp.toLong()
                    } catch (e: Exception) {
                        Utils.handleException(e)
                        System.currentTimeMillis()
                    }
                } else {
                    System.currentTimeMillis()
                }
                // Age in whole minutes; a timestamp in the future gives a negative age, which
                // always passes the check below.
                val timeDiff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pushTimeExecution)
                // The push is dropped when its age reaches GCM_MESSAGE_TIME_VALIDITY minutes or
                // the notification preference is false; an unset preference counts as enabled.
                if (timeDiff >= Commons.GCM_MESSAGE_TIME_VALIDITY || !getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                        .getBoolean("fr.fenbelix.crosswords.prefs_save.notification", true)
                ) {
                    //Expired push or notifications disabled
                    return
                }

                val notificationManager = NotificationManagerCompat.from(this)
                val intent = createPushIntent(this, data) ?: return

                // The key is saved as shown before the crossword lookup further down, so a
                // crossword push that is later not posted is still recorded and will be filtered
                // out next time.
                var notificationId = 0
                if (type == Commons.GCM_TYPE_CROSSWORD) {
                    // The id comes from the key's hash, so a second push for the same crossword
                    // replaces the existing notification instead of adding one.
                    notificationId = (familyId + "_" + crosswordId).hashCode()
                    pushesShownUpdated.add(familyId + "_" + crosswordId)
                    getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).edit()
                        .putStringSet("fr.fenbelix.crosswords.prefs_save.pushes_shown", pushesShownUpdated).apply()
                } else {
                    // Generic pushes get their id from the timestamp text; with no timestamp every
                    // such push gets "".hashCode(), which is 0, and they replace one another.
                    notificationId = ("" + timestamp).hashCode()
                    pushesShownUpdated.add("" + timestamp)
                    getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).edit()
                        .putStringSet("fr.fenbelix.crosswords.prefs_save.pushes_shown", pushesShownUpdated).apply()
                }
                // Using notificationId as request code keeps each notification's PendingIntent
                // distinct; a push that replaces one of the same id updates its extras.
                val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                // The BigTextStyle set here is the fallback; the image or text branches below may
                // replace it.
                val notificationBuilder = NotificationCompat.Builder(this, Commons.CHANNEL_NOTIFICATIONS)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(if (!TextUtils.isEmpty(title)) title else defaultTitle)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(alert))
                    .setContentText(alert)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                notificationBuilder.setColor(Utils.getColor(resources, R.color.notification_color))
                // From Oreo on, lights, sound and vibration are set by the notification channel,
                // so these per-notification settings apply only to older versions.
                if (!Utils.hasOreo()) {
                    // The light blinks with 1000 ms on and 1000 ms off.
                    notificationBuilder.setLights(Utils.getColor(resources, R.color.notification_color), 1000, 1000)
                    notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    //Add sound and vibration between 6h to 22h ( PM )
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= Commons.GCM_SOUND_START_HOUR && Calendar.getInstance()
                            .get(Calendar.HOUR_OF_DAY) < Commons.GCM_SOUND_END_HOUR
                    ) {
                        // Sound is added only when the current hour is at least
                        // GCM_SOUND_START_HOUR and below GCM_SOUND_END_HOUR.
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                    } else { //Only vibration
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    }
                }
                if (!TextUtils.isEmpty(image)) {
                    //Retrieve image
                    val dir = applicationContext.getDir(Commons.SAVED_PUSH_FOLDER, MODE_PRIVATE)
                    // Old saved images are pruned before each download, using GCM_KEEP_DAYS_IMAGES
                    // as the limit.
                    Utils.removeFiles(dir, Commons.GCM_KEEP_DAYS_IMAGES)
                    val imageSize = resources.getDimensionPixelSize(R.dimen.push_icon_size)
                    // The file name is guessed from the URL, so the same image URL writes to the
                    // same file each time.
                    val imageFile = File(dir, URLUtil.guessFileName(image, null, null))

                    // The download runs on the calling thread before the notification is posted,
                    // so the notification waits for it to finish.
                    val imageResult = Utils.downloadAndSaveImage(
                        Utils.buildImageUrl(image, imageSize, imageSize, true, true),
                        imageFile
                    )
                    // A null result means the download failed; the notification is then shown
                    // without a large icon.
                    if (imageResult != null) {
                        notificationBuilder.setLargeIcon(BitmapFactory.decodeFile(imageFile.absolutePath))
                    }

                    //Try to display the expanded version
                    if (Utils.hasJellyBean()) {
                        val screenWidth = Utils.getScreenWidth(applicationContext)
                        // The big picture uses a normalized screen width, and its height is that
                        // width divided by IMAGE_DEFAULT_RATIO.
                        val size = Utils.getNormalizedSize(screenWidth)
                        // The "_big" suffix keeps the expanded picture from overwriting the icon
                        // file saved above.
                        val imageFileExt = File(dir, URLUtil.guessFileName(image, null, null) + "_big")
                        val bigImageResult = Utils.downloadAndSaveImage(
                            Utils.buildImageUrl(image, size, (size / Commons.IMAGE_DEFAULT_RATIO).toInt(), true, true),
                            imageFileExt
                        )
                        // If this download fails, the text style set on the builder stays in
                        // place.
                        if (bigImageResult != null) {
                            val bitmap = BitmapFactory.decodeFile(imageFileExt.absolutePath)
                            val bigPictureStyle = NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                            bigPictureStyle.setBigContentTitle(if (!TextUtils.isEmpty(title)) title else defaultTitle)
                            bigPictureStyle.setSummaryText(alert)
                            notificationBuilder.setStyle(bigPictureStyle)
                        }
                    }
                } else { //No image, text style only
                    // Replaces the builder's initial style so that the expanded view also shows
                    // the title.
                    val style = NotificationCompat.BigTextStyle()
                        .setBigContentTitle(if (!TextUtils.isEmpty(title)) title else defaultTitle).bigText(alert)
                    notificationBuilder.setStyle(style)
                }

                if (type == Commons.GCM_TYPE_CROSSWORD) {
                    // Both reads run before the lookups below, which search Commons.sData and the
                    // downloadable family data.
                    Utils.readDownloadedFile(this)
                    Utils.readMainFile(this)

                    // definePushType only guarantees non-empty ids, so a non-numeric crosswordId
                    // or familyId throws NumberFormatException here.
                    val crossId = crosswordId?.toInt()
                    val isDownloadableCrossword = data["downloadable"]?.toBoolean()
                    val downloadableType = data["downloadable_type"]?.toInt()
                    val downloadableCrossword = DownloadableCrossword.get(downloadableType)

                    val fId = familyId?.toInt()

                    // This branch is taken when the "downloadable" value is not "true" (compared
                    // without case) or when no DownloadableCrossword matches the given type.
                    if (!(isDownloadableCrossword == true) || downloadableCrossword == null) { //Simple recurrent crossword, show notification if available
                        for (family in Commons.sData) {
                            if (fId == family.id) {
                                for (crossword in family.crosswords) {
                                    if (crossId == crossword.id) {
                                        if (crossword.isRestricted && !Utils.isPremium()) {
                                            return //Don't notify restricted content
                                        }
                                        notificationManager.notify(notificationId, notificationBuilder.build())
                                        return
                                    }
                                }
                                // The family matched but the crossword did not, so no notification
                                // is posted; if no family matches, the loop ends with none posted
                                // either.
                                return
                            }
                        }
                    } else { //Downloadable crossword in recurrent update, look for crossword if exist
                        // With no data for the downloadable family, nothing is posted.
                        val downloadedFamily = downloadableCrossword.data
                        if (downloadedFamily != null) {
                            for (crossword in downloadedFamily.crosswords) {
                                if (crossId == crossword.id) {
                                    if (crossword.isRestricted && !Utils.isPremium()) {
                                        return //Don't notify restricted content
                                    }
                                    notificationManager.notify(notificationId, notificationBuilder.build())
                                    return
                                }
                            }
                        }
                    }
                } else {
                    // Generic pushes are posted once they pass the filters above, with no content
                    // lookup.
                    notificationManager.notify(notificationId, notificationBuilder.build())
                }
            }
        }
    }

    companion object {

        /**
         * Dates come out as eight digits in day, month, year order and hours as four digits on a
         * 24-hour clock, both in the device's default time zone.
         */
        private val DATE_FORMAT = SimpleDateFormat("ddMMyyyy")
        private val HOUR_FORMAT = SimpleDateFormat("HHmm")

        /**
         * Crossword pushes open CrosswordActivity with their ids, while all other pushes open
         * MainActivity; both carry the same push tracking extras.
         */
        fun createPushIntent(context: Context, data: Map<String, String?>): Intent? {
            val intent: Intent
            val type = definePushType(data)

            if (type == Commons.GCM_TYPE_CROSSWORD) {
                intent = Intent(context, CrosswordActivity::class.java)
                intent.action = Intent.ACTION_VIEW
                // A missing downloadable_type or id stores a null extra, and a non-numeric one
                // throws NumberFormatException.
                intent.putExtra("family_id", data["familyId"]?.toInt())
                intent.putExtra("crossword_id", data["crosswordId"]?.toInt())
                intent.putExtra("downloadable_type", data["downloadable_type"]?.toInt())
            } else {
                intent = Intent(context, MainActivity::class.java)
                intent.action = Intent.ACTION_VIEW
            }
            // CLEAR_TOP brings an existing instance of the target activity to the front and closes
            // the activities above it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("push_title", data["message"])
            intent.putExtra("push_id", data["push_id"])
            intent.putExtra("push_source", data["push_source"])
            intent.putExtra("push_format", data["push_format"])
            intent.putExtra("is_from_push", true)

            val timestamp = data["timestamp"]?.toLongOrNull()
            // A missing, non-numeric or non-positive timestamp sends empty hour and date strings.
            if (timestamp != null && timestamp > 0) {
                // The timestamp is in seconds, e.g. 3600 becomes 3,600,000 ms, before formatting.
                val timestampMillis = 1000 * timestamp
                intent.putExtra("push_hour", HOUR_FORMAT.format(Date(timestampMillis)))
                intent.putExtra("push_date", DATE_FORMAT.format(Date(timestampMillis)))
            } else {
                intent.putExtra("push_hour", "")
                intent.putExtra("push_date", "")
            }

            return intent
        }

        /**
         * Define push type, basically the push is a normal push if it doesn't contain [familyId] or [crosswordId]
         */
        private fun definePushType(data: Map<String, String?>): Int {
            val crosswordId = data["crosswordId"]
            val familyId = data["familyId"]
            val type: Int
            // Both ids must be non-empty; for example crosswordId "12" with familyId "" counts as
            // a simple push.
            if (crosswordId.isNullOrEmpty() || familyId.isNullOrEmpty()) { //Simple push
                type = Commons.GCM_TYPE_UNKNOWN
            } else { //Recurrent crossword push
                type = Commons.GCM_TYPE_CROSSWORD
            }
            return type
        }
    }
}
