/*
 * Bundles app-wide helpers in one singleton that mostly moves data between the shared state held
 * in Commons and several SharedPreferences files, using Commons.sGson for JSON. Loader methods
 * parse stored or bundled JSON into Commons collections and fields, and matching save methods
 * write them back under the same keys, so each load and save pair must keep its preference file
 * and key in step. Premium status is built from a stored subscription flag, the parsed user and
 * the configuration. It gates both how crossword list cells are drawn and the per-day game
 * counters, which are keyed by getTodayDate plus a game-type suffix. The remaining helpers wrap
 * platform calls for notifications, billing setup, image download with an MD5 check, file I/O,
 * view lookups and API-level branches.
 */
package fr.fenbelix.crosswords.utils

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustPlayStoreSubscription
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import com.fenmelio.appconsent.core.listener.AppConsentUpdateCallback

import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.Configuration
import fr.fenbelix.crosswords.data.model.HPButtonState
import fr.fenbelix.crosswords.data.model.User
import fr.fenbelix.crosswords.data.model.crossword.CrosswordSimple
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.model.crossword.Family
import fr.fenbelix.crosswords.data.model.crossword.helper.SaveDescriptor
import fr.fenbelix.crosswords.data.model.sudoku.SudokuGrid
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.data.workers.CheckSubscriptionWorker
import fr.fenbelix.crosswords.data.workers.CrosswordDownloadWorker
import fr.fenbelix.crosswords.ui.activities.MainActivity
import fr.fenbelix.crosswords.ui.dialogs.BaseDialog
import fr.fenbelix.crosswords.ui.dialogs.GamesLimitDialog
import fr.fentefen.lefigarov3.data.model.sudoku.Difficulty
import fr.fentefen.lefigarov3.data.model.sudoku.DifficultyHelper

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Hashtable
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@SuppressWarnings("unused")
object Utils {

    /**
     * Returns the width in pixels of the whole default display, not of any view or window, read
     * through the WindowManager system service.
     */
    @JvmStatic
    fun getScreenWidth(context: Context?): Int {
        // getMetrics fills this object in place, so it must exist before the call below.
        val metrics = DisplayMetrics()
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * Reads a whole asset into one buffer sized by available() and decodes it as UTF-8; an
     * IOException is printed and turned into null, which callers such as readMainFile handle
     * through isNullOrEmpty.
     */
    @JvmStatic
    fun loadFileFromAssets(context: Context, fileName: String): String? {
        return try {
            val inputStream = context.assets.open(fileName)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * On API 23 and up the theme-aware overload is used with a null theme; older releases fall
     * back to the deprecated single-argument call, and both resolve the same color resource.
     */
    @JvmStatic
    fun getColor(resources: Resources, colorId: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(colorId, null)
        } else {
            @Suppress("DEPRECATION")
            resources.getColor(colorId)
        }
    }

    /**
     * This and the following has* helpers compare SDK_INT with a version code; they choose
     * API-specific branches elsewhere in this object, such as hasOreo deciding between
     * notification channels and per-notification sound.
     */
    fun hasKitKat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    fun hasOreo(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    fun hasJellyBean(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
    }

    fun hasLollipop(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    fun hasQ(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Probes the package manager: a NameNotFoundException means the package is absent. A null
     * context is reported as not installed without any lookup.
     */
    fun isAppInstalled(context: Context?, appId: String): Boolean {
        return if (context == null) {
            false
        } else try {
            context.packageManager.getPackageInfo(appId, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * When the package is installed, an OpenExternalApp event is logged and its launch intent is
     * started; otherwise control goes to openGooglePlay, which logs DownloadExternalApp instead.
     */
    fun openOrInstallApp(context: Context?, packageName: String) {
        if (isAppInstalled(context, packageName)) {
            val args = Bundle().apply {
                putString("appId", packageName)
                putString("externalAppName", getAppName(packageName))
            }
            Stats.logActionEvent(context, "OpenExternalApp", args)
            context?.startActivity(context.packageManager.getLaunchIntentForPackage(packageName))
        } else {
            openGooglePlay(context, packageName)
        }
    }

    /**
     * Maps exactly one package id to its own label and every other id to the fallback label; the
     * result is only placed in stats bundles under externalAppName.
     */
    private fun getAppName(packageName: String): String {
        return if (packageName == "fr.fentefen.lefigarov3") {
            "Fenbelix"
        } else {
            "Kiosk"
        }
    }

    private fun openGooglePlay(context: Context?, appId: String) {
        val args = Bundle().apply {
            putString("appId", appId)
            putString("externalAppName", getAppName(appId))
        }
        Stats.logActionEvent(context, "DownloadExternalApp", args)
        // The market: scheme only resolves when a store app handles it; ActivityNotFoundException
        // makes the code retry with the web page URL, which a browser can open.
        try {
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
        } catch (anfe: ActivityNotFoundException) {
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$appId")))
        }

    }

    /**
     * Syncs the general push topic with the notification preference, which defaults to true, so a
     * fresh install is subscribed until the user turns it off. Any exception goes to
     * handleException and is dropped.
     */
    fun subscribeToPush(context: Context?) {
        try {
            if (context != null) {
                if (context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getBoolean("fr.fenbelix.crosswords.prefs_save.notification", true)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("crosswords_general")
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("crosswords_general")
                }
            }
        } catch (e: Exception) {
            handleException(e)
        }
    }

    /**
     * Builds the in-memory crossword catalogue once: it only runs while Commons.sData is empty, so
     * later calls neither re-read the asset nor overwrite statuses changed in memory. Saved
     * progress descriptors are then applied on top of the bundled index.
     */
    fun readMainFile(context: Context?) {
        if (context != null && Commons.sData.size == 0) {
            var data: String? = loadFileFromAssets(context, "crosswords/index.json")
            if (!data.isNullOrEmpty()) {
                Commons.sData.clear()
                Commons.sData.addAll(Commons.sGson.fromJson(data, object : TypeToken<ArrayList<Family>>() {}.type))
                // Copies each family id into its crosswords so code that only holds a crossword,
                // such as getGridGfxId and handleSingleCrosswordItem, can tell which family it
                // belongs to.
                for (family in Commons.sData) {
                    for (crossword in family.crosswords) {
                        crossword.familyId = family.id
                    }
                }

                // The descriptor key defaults to an empty string, so with no saved progress the
                // overlay below is skipped and every crossword keeps its bundled status.
                data = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getString("fr.fenbelix.crosswords.prefs_save.descriptor_save", "")
                if (!data.isNullOrEmpty()) {
                    Commons.sSaveDataDescriptor.clear()
                    Commons.sSaveDataDescriptor.addAll(Commons.sGson.fromJson(data, object : TypeToken<ArrayList<SaveDescriptor>>() {}.type))
                    // Each descriptor is matched first by family id, then by crossword id.
                    // Descriptors with no matching family or crossword are ignored, and the work
                    // grows with descriptors times families times crosswords.
                    for (descriptor in Commons.sSaveDataDescriptor) {
                        for (family in Commons.sData) {
                            if (family.id == descriptor.familyId) {
                                for (crossword in family.crosswords) {
                                    if (crossword.id == descriptor.crosswordId) {
                                        crossword.status = descriptor.status
                                        // Ongoing crosswords keep their start time, others the last play time
                                        crossword.time = if (descriptor.status == Commons.STATUS_ONGOING) {
                                            descriptor.startTime
                                        } else {
                                            descriptor.lastPlayTime
                                        }
                                        // Leaves only the crossword loop; a descriptor updates at
                                        // most one crossword.
                                        break
                                    }
                                }
                                // Leaves the family loop after the first family with a matching
                                // id, whether or not one of its crosswords matched.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For every downloadable type whose data is still null, restores the cached Family JSON from
     * preferences, then schedules that type's download worker; scheduling sits outside the null
     * check, so every type is scheduled on every call.
     */
    fun readDownloadedFile(context: Context?) {
        if (context != null) {
            for (item in DownloadableCrossword.values()) {
                if (item.data == null) {
                    val data: String? = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getString(item.prefsDownloadDataSave, null)
                    if (!data.isNullOrEmpty()) {
                        item.data = Commons.sGson.fromJson(data, Family::class.java)

                        // Moves started games saved under family id 0 to the normal family id
                        if (item == DownloadableCrossword.NORMAL && item.data != null && !item.data!!.crosswords.isNullOrEmpty() && item.data!!.crosswords[0].familyId == 0) {
                            // Progress for started games is stored in a separate preference file
                            // under keys of the form "<familyId>_<crosswordId>".
                            val savedGames = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_started_save", Context.MODE_PRIVATE)
                            for (crossword in item.data!!.crosswords) {
                                // Every crossword of the NORMAL family gets NORMAL.familyId.
                                // Because the condition above tests only the first crossword's
                                // family id, the migration stops running once the rewritten data
                                // is stored back through saveDownloadedFile.
                                crossword.familyId = DownloadableCrossword.NORMAL.familyId
                                if (crossword.status == Commons.STATUS_ONGOING) {
                                    // For a crossword with id 12 this reads key "0_12" and, when
                                    // it is non-empty, rewrites it under the NORMAL family id
                                    // followed by "_12".
                                    val game = savedGames.getString(0.toString() + "_" + crossword.id, "")
                                    if (!TextUtils.isEmpty(game)) {
                                        // The new key is written and the old one removed in one
                                        // editor, applied asynchronously.
                                        savedGames.edit().putString(crossword.familyId.toString() + "_" + crossword.id, game).remove(0.toString() + "_" + crossword.id).apply()
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs for every enum entry, including those whose data was already in memory.
                CrosswordDownloadWorker.scheduleWork(item.type)
            }
        }
    }

    /**
     * Writes each loaded family back under its own key as JSON; entries whose data is null leave
     * their previously stored value untouched.
     */
    fun saveDownloadedFile(context: Context?) {
        if (context != null) {
            for (item in DownloadableCrossword.values()) {
                if (item.data != null) {
                    context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                            .edit()
                            .putString(item.prefsDownloadDataSave, Commons.sGson.toJson(item.data))
                            .apply()
                }
            }
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps. Recipients are
     * optional, while subject and body are always set. A missing handler is passed to
     * handleException and otherwise ignored.
     */
    fun sendMail(context: Context?, recipients: Array<String>?, subject: String, body: CharSequence) {
        if (context != null) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            if (recipients != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, recipients)
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, body)
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.contact_mail_text_chooser)))
            } catch (activityException: ActivityNotFoundException) {
                handleException(activityException)
            }
        }
    }

    /**
     * Creates the billing client with a listener that does nothing and stores it in Commons, then
     * connects. canMakePurchase becomes true only after a setup result of OK, which also schedules
     * the subscription check worker, and it becomes false again on disconnect without a reconnect
     * attempt here.
     */
    fun setupIAB(context: Context?) {
        if (context != null) {
            Commons.billingClient = BillingClient.newBuilder(context)
                    .setListener { _, _ -> }
                    .enablePendingPurchases()
                    .build()
            Commons.billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Commons.canMakePurchase = true
                        CheckSubscriptionWorker.scheduleWork()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Commons.canMakePurchase = false
                }
            })
        }
    }

    fun sendAdjustSubscription(purchase: Purchase?) {
        // The purchase is only reported when details for its sku are already cached in
        // Commons.skuDetails, because price and currency come from there; otherwise nothing is
        // sent.
        if (purchase != null && Commons.skuDetails[purchase.sku] != null) {
            val skuDetails = Commons.skuDetails[purchase.sku]
            val adjustPlayStoreSubscription = AdjustPlayStoreSubscription(
                    skuDetails!!.priceAmountMicros,
                    skuDetails.priceCurrencyCode,
                    purchase.sku,
                    purchase.orderId,
                    purchase.signature,
                    purchase.purchaseToken)
            adjustPlayStoreSubscription.setPurchaseTime(purchase.purchaseTime)
            Adjust.trackPlayStoreSubscription(adjustPlayStoreSubscription)
        }
    }

    /**
     * Premium for gating purposes: either real premium or the configuration flag that makes games
     * free for everyone.
     */
    fun isPremium(): Boolean {
        return isPremiumNormally() || Commons.configuration.makeGamesFreeForAll
    }

    /**
     * Real premium: the stored subscription flag, or a logged-in user whose premiumLevel is at
     * least 2; a user at level 1 or a null user is not premium.
     */
    fun isPremiumNormally(): Boolean {
        return if (Commons.isPremiumFromSubscription) {
            true
        } else Commons.user != null && Commons.user!!.premiumLevel >= 2
    }

    /**
     * Restores the subscription flag (default false) and the stored user, then the two stored
     * token strings; when no user JSON is stored, Commons.user keeps whatever value it had.
     */
    fun loadPremiumLoginInfo(context: Context?) {
        if (context != null) {
            Commons.isPremiumFromSubscription = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getBoolean("fr.fenbelix.crosswords.prefs_save.premium_from_subscription", false)
            val userData = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getString("fr.fenbelix.crosswords.prefs_save.user_data_new", null)
            if (!userData.isNullOrEmpty()) {
                Commons.user = Commons.sGson.fromJson(userData, User::class.java)
            }
            loadAgoraToken(context)
        }
    }

    /**
     * Does nothing for empty text or a null parent. Otherwise the bar is painted with colorPrimary
     * and its text, found through the material snackbar_text id, is set to white.
     */
    fun showSnackBar(parentView: View?, text: String) {
        if (!TextUtils.isEmpty(text) && parentView != null) {
            val bar = Snackbar.make(parentView, text, Snackbar.LENGTH_LONG)
            bar.view.setBackgroundColor(getColor(parentView.resources, R.color.colorPrimary))
            bar.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
            bar.show()
        }
    }

    /**
     * Hides the soft keyboard attached to the window of the given view; HIDE_NOT_ALWAYS skips the
     * hide when the user opened the keyboard explicitly.
     */
    fun hideKeyboard(view: View) {
        val imm = view.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Only acts on Oreo and later, where sound, lights and vibration belong to the channel;
     * showNotification posts to the same "channel_notifications" id, so this must run before
     * notifications are shown.
     */
    fun setupNotificationsChannels(context: Context) {
        if (hasOreo()) {
            // Daytime is the half-open hour range from GCM_SOUND_START_HOUR up to, but not
            // including, GCM_SOUND_END_HOUR, read from the device clock when the channel is built.
            val isDay = Calendar.getInstance()[Calendar.HOUR_OF_DAY] >= Commons.GCM_SOUND_START_HOUR && Calendar.getInstance()[Calendar.HOUR_OF_DAY] < Commons.GCM_SOUND_END_HOUR
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = context.getString(R.string.notification_channel_name)
            val desc = context.getString(R.string.notification_channel_description)
            val mChannel = NotificationChannel("channel_notifications", name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = desc
            mChannel.enableLights(true)
            mChannel.lightColor = getColor(context.resources, R.color.notification_color)
            // The platform keeps the sound of a channel that already exists, so later calls with
            // the same id only update its name and description.
            if (isDay) {
                mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            } else {
                mChannel.setSound(null, null)
            }
            mChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    // Returns hash or null if something went wrong
    fun downloadAndSaveImage(fileUrl: String, destination: File): String? {
        // Downloads a URL fully into memory and writes it to destination only if it decodes as a
        // bitmap, returning the MD5 of the bytes. Connect and read timeouts are 5 and 10 seconds,
        // and any exception, including timeouts and HTTP errors, yields null.
        var md5: String?
        try {
            val url = URL(fileUrl)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.connectTimeout = 5000
            urlConnection.readTimeout = 10000
            urlConnection.connect()
            val inputStream = urlConnection.inputStream
            val bytes = ByteArrayOutputStream()
            // Reads in 4 KB chunks until read returns a value below 1, which marks end of stream.
            val data = ByteArray(4096)
            var hasData = true
            while (hasData) {
                val read = inputStream.read(data)
                if (read > 0) {
                    bytes.write(data, 0, read)
                } else {
                    hasData = false
                }
            }
            val fileBytes = bytes.toByteArray()
            bytes.close()
            inputStream.close()
            urlConnection.disconnect()
            // Only saves the data if it decodes as an image
            if (BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size) != null) {
                val fileOutputStream = FileOutputStream(destination)
                fileOutputStream.write(fileBytes)
                fileOutputStream.flush()
                fileOutputStream.close()

                // The hash covers exactly the bytes just written, so callers can compare it with a
                // known checksum of the image.
                md5 = getMd5Hash(fileBytes)
            } else {
                md5 = null
            }
        } catch (e: Exception) {
            md5 = null
        }

        return md5
    }

    // This function will return a readable md5 hash of a parameter or null in case of failure
    fun getMd5Hash(input: ByteArray): String? {
        // Returns the MD5 of the bytes as 32 lowercase hex characters, or null if the MD5
        // algorithm is unavailable.
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val messageDigest = digest.digest(input)
            // Signum 1 makes the digest a positive number, so toString(16) has no minus sign but
            // drops leading zero digits.
            val number = BigInteger(1, messageDigest)
            var md5 = number.toString(16)
            // Left-pads back to 32 characters: a digest starting with byte 0x0a prints as 31
            // characters beginning with "a" and becomes "0a…".
            while (md5.length < 32)
                md5 = "0$md5"
            md5
        } catch (e: NoSuchAlgorithmException) {
            null
        }

    }

    // Deletes files older than the given number of days, descending into subfolders
    fun removeFiles(directory: File?, days: Int) {
        // Negative days, a null path, a non-directory or an unreadable listing make the call a
        // no-op. Subfolders are scanned recursively, but directories themselves are never deleted,
        // only the old files inside them.
        if (directory != null && directory.isDirectory && directory.listFiles() != null && days >= 0) {
            for (file in directory.listFiles()!!) {
                if (file.isDirectory) {
                    removeFiles(file, days)
                } else {
                    // The cutoff is now minus days times 86,400,000 ms; with days 0 every file
                    // last modified before this moment is deleted, and with days 7 only files
                    // untouched for more than a week.
                    if (file.lastModified() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())) {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Builds a resizing URL: the size part is "<width>x<height>", with either side left blank when
     * zero, an optional "_cropupscale" suffix, then the source URL without its scheme.
     */
    fun buildImageUrl(url: String?, width: Int, height: Int, doCrop: Boolean, forceResolution: Boolean): String {
        var width = width
        var height = height
        // Empty or null URLs, zero for both sizes, or any negative size return the input
        // unchanged, with null turned into an empty string.
        if (url == null || url.isEmpty() || (width == 0 && height == 0) || width < 0 || height < 0) {
            return url ?: ""
        }
        // Unless forceResolution is set, sizes are snapped to the allowed list. When width and
        // height differ, only one side is kept (width if positive) and the other is set to 0, so
        // the server keeps the aspect ratio.
        if (!forceResolution) {
            // For example width 300 and height 200 keep only the normalized width, giving "<n>x"
            // in the path; width 0 and height 200 give "x<n>".
            if (width != height) {
                if (width > 0) {
                    width = getNormalizedSize(width)
                    height = 0
                } else {
                    height = getNormalizedSize(height)
                    width = 0
                }
            } else {
                width = getNormalizedSize(width)
                height = getNormalizedSize(height)
            }
        }
        val builder = StringBuilder("http://images.example/media/ext/")
        if (width > 0) {
            builder.append(width)
        }
        builder.append("x")
        if (height > 0) {
            builder.append(height)
        }
        if (doCrop) {
            builder.append("_cropupscale")
        }
        builder.append("/")
        builder.append(url.replace("https://", "").replace("http://", ""))
        return builder.toString()
    }

    /**
     * Walks Commons.IMAGE_SIZES and returns the last entry not above size, never going below the
     * first entry or above the last one.
     */
    fun getNormalizedSize(size: Int): Int {
        var normalizedSize = Commons.IMAGE_SIZES[0]
        // For an ascending list such as 100, 200, 400: a size of 300 gives 200, 50 gives 100
        // because the first entry is the floor, and 900 runs off the end and gives 400.
        for (i in 1 until Commons.IMAGE_SIZES.size) {
            if (size < Commons.IMAGE_SIZES[i]) {
                return normalizedSize
            } else {
                normalizedSize = Commons.IMAGE_SIZES[i]
            }
        }
        return normalizedSize

    }

    /**
     * Makes a text token: each single space becomes "_", "&" becomes "et", NFD splits accented
     * letters into base letter plus mark, and anything outside letters, digits and _:=- is
     * removed, so "Été & co" becomes "Ete_et_co". Empty input gives "".
     */
    fun normalizeString(text: String): String {
        return if (TextUtils.isEmpty(text)) {
            ""
        } else Normalizer.normalize(text.replace(" ".toRegex(), "_").replace("&".toRegex(), "et"), Normalizer.Form.NFD)
                .replace("[^a-zA-Z0-9_:=-]".toRegex(), "")
    }

    /**
     * Logs an OpenPush event only for intents flagged is_from_push that also carry id, title,
     * source and format extras; hour and date are optional and go in as null when absent.
     */
    fun sendOpenPushStat(intent: Intent?) {
        if (intent != null && intent.getBooleanExtra("is_from_push", false) &&
                intent.getStringExtra("push_id") != null &&
                intent.getStringExtra("push_title") != null &&
                intent.getStringExtra("push_source") != null &&
                intent.getStringExtra("push_format") != null) {

            val bundle = Bundle().apply {
                putString("pushId", intent.getStringExtra("push_id"))
                putString("pushSource", intent.getStringExtra("push_source"))
                putString("pushFormat", intent.getStringExtra("push_format"))
                putString("pushTitle", intent.getStringExtra("push_title"))
                putString("pushHour", intent.getStringExtra("push_hour"))
                putString("pushDate", intent.getStringExtra("push_date"))
            }
            Stats.logActionEvent(null, "OpenPush", bundle)
        }
    }

    /**
     * False for a null context; otherwise compares the current resource configuration with
     * landscape.
     */
    fun isLandscapeOrientation(context: Context?): Boolean {
        return context != null && context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * True only when an active network exists and reports itself connected; a null context counts
     * as offline.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        var isAvailable = false
        if (context != null) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetworkInfo
            if (ni != null && ni.isConnected) {
                isAvailable = true
            }
        }
        return isAvailable
    }

    /**
     * Replaces the whole file with the text encoded in the default charset. use closes the stream
     * even when writing fails, and errors are passed to handleException and dropped.
     */
    fun saveToFile(content: String, file: File) {
        try {
            FileOutputStream(file).use { fileOutputStream ->
                fileOutputStream.write(content.toByteArray(Charset.defaultCharset()))
                fileOutputStream.flush()
            }
        } catch (ex: Exception) {
            handleException(ex)
        }

    }

    /**
     * Reads the file line by line and appends "\n" after each line, so the result always ends with
     * a newline when the file has any content, and CRLF endings come back as LF.
     */
    fun readFile(file: File): String {
        val result = StringBuilder()
        try {
            val fis = FileInputStream(file)
            val reader = BufferedReader(InputStreamReader(fis))
            var line = reader.readLine()
            while (line != null) {
                result.append(line).append("\n")
                line = reader.readLine()
            }
            reader.close()
            fis.close()
        } catch (e: Exception) {
            // On failure the text read so far is returned, which is an empty string if the file
            // could not be opened.
            handleException(e)
        }

        return result.toString()
    }

    /**
     * Does nothing when ad tracking is disallowed. Without prior consent the notice is shown
     * straight away; with consent, an update check runs and the notice is shown again only when
     * the check reports an update.
     */
    fun handleAppConsentOnStart() {
        if (!Commons.sAdsTrackingDisallowed) {
            val appConsent = Commons.sAppConsent
            if (appConsent != null && !appConsent.consentGiven()) {
                appConsent.presentNotice(false)
            } else {
                // This branch is also taken when sAppConsent is null, in which case the safe call
                // skips it; check errors are ignored.
                appConsent?.checkForUpdate(object : AppConsentUpdateCallback {
                    override fun onResult(updated: Boolean) {
                        if (updated) {
                            Commons.sAppConsent?.presentNotice(false)
                        }
                    }

                    override fun onError(throwable: Throwable) {}
                })
            }
        }
    }

    /**
     * Splits on single spaces and capitalizes the first character of each piece, so "lundi 3 mars"
     * becomes "Lundi 3 Mars"; null or empty input returns "".
     */
    fun capitalizeEveryFirstLetter(text: String?): String {
        return if (!TextUtils.isEmpty(text)) {
            text!!.split(' ').joinToString(" ") {
                it.capitalize()
            }
        } else {
            ""
        }
    }

    /**
     * Picks the grid picture for a list cell from either the enabled or the disabled set of
     * resource arrays, depending on isEnabled.
     */
    fun getGridGfxId(item: CrosswordSimple, isEnabled: Boolean): Int {
        val array = when {
            // Downloadable families, and any family id beyond the per-family arrays, share array
            // 0, except the FLECHES family which has its own array; lower ids index their own
            // array.
            isEnabled -> if (item.familyId >= DownloadableCrossword.NORMAL.familyId || item.familyId >= Commons.ENABLED_GRIDS_IDS.size) {
                if (item.familyId == DownloadableCrossword.FLECHES.familyId) {
                    Commons.MOTS_FLECHES_ENABLED_GRIDS_IDS
                } else {
                    Commons.ENABLED_GRIDS_IDS[0]
                }
            } else {
                Commons.ENABLED_GRIDS_IDS[item.familyId]
            }
            else -> if (item.familyId >= DownloadableCrossword.NORMAL.familyId || item.familyId >= Commons.ENABLED_GRIDS_IDS.size) {
                if (item.familyId == DownloadableCrossword.FLECHES.familyId) {
                    Commons.MOTS_FLECHES_DISABLED_GRIDS_IDS
                } else {
                    Commons.DISABLED_GRIDS_IDS[0]
                }
            } else {
                Commons.DISABLED_GRIDS_IDS[item.familyId]
            }
        }

        // The modulo gives each grid a stable picture: internalId 7 with three pictures always
        // gives index 1.
        return array[item.internalId % array.size]
    }

    /**
     * Binds one crossword list cell: sets the title, then chooses the icon, grid picture and info
     * text from lock state, status and expiry, and wires the click.
     */
    fun handleSingleCrosswordItem(activity: Activity?, view: View, item: CrosswordSimple, stat: String, size: String?) {

        // Both views are made visible first because later branches can hide them, so a view hidden
        // by an earlier bind shows again.
        view.findViewById<View>(R.id.crossword_hp_info).visibility = View.VISIBLE
        view.findViewById<View>(R.id.crossword_hp_gfx).visibility = View.VISIBLE

        // Downloadable families with a publication date show the formatted updatedPublicationDate;
        // every other item shows size and number.
        view.findViewById<TextView>(R.id.crossword_hp_title).text = if (item.familyId >= DownloadableCrossword.NORMAL.familyId && item.publicationDate != null) {
            activity?.getString(R.string.crosswords_fenbelix_item_title, Commons.FENBELIX_DISPLAY_DATE_FORMAT.format(Date(item.updatedPublicationDate)))
        } else {
            activity?.getString(R.string.crosswords_item_title, size, item.number)
        }

        // Lock state wins over status: a restricted item for a non-premium user hides the info,
        // shows the lock icon and uses the disabled grid picture.
        if (item.isRestricted && !isPremium()) {
            view.findViewById<View>(R.id.crossword_hp_info).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.crossword_hp_gfx).setImageResource(R.drawable.crossword_hp_grid_lock)
            view.findViewById<ImageView>(R.id.crossword_hp_grid).setImageResource(getGridGfxId(item, false))
        } else if (item.status == Commons.STATUS_ENDED) {
            // Ended and ongoing items show item.time, which readMainFile sets to the last play
            // time or the start time.
            view.findViewById<ImageView>(R.id.crossword_hp_gfx).setImageResource(R.drawable.crossword_hp_gfx_finished)
            view.findViewById<ImageView>(R.id.crossword_hp_grid).setImageResource(getGridGfxId(item, true))
            view.findViewById<TextView>(R.id.crossword_hp_info).text = activity?.getString(R.string.crosswords_item_ended, capitalizeEveryFirstLetter(Commons.DISPLAY_DATE_FORMAT.format(Date(item.time))))
        } else if (item.status == Commons.STATUS_ONGOING) {
            view.findViewById<ImageView>(R.id.crossword_hp_gfx).setImageResource(R.drawable.crossword_hp_gfx_ongoing)
            view.findViewById<ImageView>(R.id.crossword_hp_grid).setImageResource(getGridGfxId(item, true))
            view.findViewById<TextView>(R.id.crossword_hp_info).text = activity?.getString(R.string.crosswords_item_ongoing, capitalizeEveryFirstLetter(Commons.DISPLAY_DATE_FORMAT.format(Date(item.time))))
        } else if (item.status == Commons.STATUS_NOT_STARTED) {
            // Not-started items hide the status icon and use a message chosen by internalId modulo
            // the message count, giving each grid a fixed wording.
            view.findViewById<View>(R.id.crossword_hp_gfx).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.crossword_hp_grid).setImageResource(getGridGfxId(item, true))
            view.findViewById<TextView>(R.id.crossword_hp_info).text = activity?.getString(Commons.NOT_STARTED_IDS[item.internalId % Commons.NOT_STARTED_IDS.size])
        }

        // Runs after the status branch, so for expiring items of family 0 the expiry text replaces
        // whatever info was set above.
        if (item.familyId == 0 && item.publicationDate != null && item.isExpiring) {
            view.findViewById<TextView>(R.id.crossword_hp_info).text = activity?.getString(R.string.crosswords_daily_crosswords_expiring_info, Commons.FENBELIX_DISPLAY_DATE_FORMAT.format(Date(item.expirationDate)))
        }

        // The click passes the item, its type derived from the family id and the stat label to
        // crosswordPressed; activity must be a MainActivity.
        view.findViewById<View>(R.id.crossword_hp_clickable).setOnClickListener {
            (activity as MainActivity).crosswordPressed(item, DownloadableCrossword.getTypeBasingOnFamilyId(item.familyId), stat)
        }
    }

    /**
     * Copies the cursor's current row into a table keyed by column name; the cursor must already
     * be positioned on a row.
     */
    @JvmStatic
    fun getHashtable(result: Cursor): Hashtable<String, String> {
        val table = Hashtable<String, String>()

        for (columnName in result.columnNames) {
            // Null column values are skipped because Hashtable does not accept null values, so
            // such columns are simply absent from the result.
            val value = result.getString(result.getColumnIndex(columnName)) ?: continue

            table[columnName] = value
        }

        return table
    }

    /**
     * From Lollipop on, the theme-aware overload is used with a null theme; older releases use the
     * deprecated call.
     */
    @JvmStatic
    fun getDrawable(context: Context, resourceId: Int): Drawable {
        return if (hasLollipop()) {
            context.resources.getDrawable(resourceId, null)
        } else {
            @Suppress("DEPRECATION")
            context.resources.getDrawable(resourceId)
        }
    }

    /**
     * Uses the background property from Jelly Bean on and the deprecated setter before it; both
     * set the same drawable.
     */
    @JvmStatic
    fun setBackground(view: View, drawable: Drawable) {
        if (hasJellyBean()) {
            view.background = drawable
        } else {
            @Suppress("DEPRECATION")
            view.setBackgroundDrawable(drawable)
        }
    }

    // Picks the 1-based index of the game to play for the given game type
    @JvmStatic
    fun getGameIndex(gameType: Int, game: Int): Int {
        // max is the number of available games for this game; every result lies between 1 and max.
        val max = Commons.NUMBER_OF_GAMES[game]
        return when (gameType) {
            // Single-player and random modes both draw uniformly from 1 to max.
            Commons.GAME_TYPE_SINGLE_PLAYER -> Random().nextInt(max) + 1
            Commons.GAME_TYPE_DAILY_CHALLANGE -> {
                // The daily challenge derives its index from today's date string, so every call on
                // the same date gets the same game. hashCode may be negative, making the remainder
                // fall between -(max-1) and 0.
                val index = getTodayDate().hashCode() % max + 1
                // Negative results are shifted up by max: with max 10 and hash -23, -23 % 10 = -3,
                // plus 1 gives -2, and adding 10 gives 8.
                if (index < 1) {
                    index + max
                } else {
                    index
                }
            }
            Commons.GAME_TYPE_RANDOM -> {
                Random().nextInt(max) + 1
            }
            else -> {
                // Every other game type always gets game 1.
                1
            }
        }
    }

    /**
     * Returns today as two-digit day, two-digit month and four-digit year joined by dashes; this
     * string is the key for daily challenges and daily game counters.
     */
    fun getTodayDate(): String {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Europe/Paris")
        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        return dateFormat.format(calendar.time)
    }

    /**
     * True when today's date is not yet in the per-game set of played dates; a null context
     * returns false.
     */
    fun canPlayDailyChallenge(context: Context?, game: Int): Boolean {
        if (context != null) {
            val todayDate = getTodayDate()
            val sharedPreferences = context.getSharedPreferences("daily_challange", Context.MODE_PRIVATE)
            val set = sharedPreferences.getStringSet(Commons.PREFS_DAILY_CHALLENGE_SET[game], HashSet())

            return !set!!.contains(todayDate)
        }

        return false
    }

    /**
     * Records today in the per-game set of played dates; the set gains one entry per day played
     * and is never pruned here.
     */
    @JvmStatic
    fun playedDailyChallenge(context: Context, game: Int) {
        val todayDate = getTodayDate()
        val sharedPreferences = context.getSharedPreferences("daily_challange", Context.MODE_PRIVATE)

        val set = sharedPreferences.getStringSet(Commons.PREFS_DAILY_CHALLENGE_SET[game], HashSet())
        // Adds to a copy because the set returned by getStringSet must not be modified in place,
        // and a fresh set makes the change visible when it is written back.
        val newSet = HashSet(set!!)
        newSet.add(todayDate)
        // commit writes synchronously, so canPlayDailyChallenge sees the date as soon as this
        // returns.
        sharedPreferences.edit().putStringSet(Commons.PREFS_DAILY_CHALLENGE_SET[game], newSet).commit()
    }

    /**
     * Stores and reports a best score. Count-it-right has its own key whatever the mode; other
     * games are split between random mode and every other mode.
     */
    @JvmStatic
    fun isNewRecord(points: Int, context: Context, gameType: Int, game: Int): Boolean {
        val sharedPreferences = context.getSharedPreferences("achievements", Context.MODE_PRIVATE)
        val maxScoreKey = if (game == Commons.GAMES_COUNT_IT_RIGHT) {
            "achievements.max_score_cir"
        } else {
            if (gameType == Commons.GAME_TYPE_RANDOM) {
                "achievements.max_score_random"
            } else {
                "achievements.max_score"
            }
        }
        // The stored default is -1, so the first score of 0 or more is a record; a score equal to
        // the best is not.
        val isNewRecord = points > sharedPreferences.getInt(maxScoreKey, -1)

        if (isNewRecord) {
            sharedPreferences.edit().putInt(maxScoreKey, points).apply()
        }

        return isNewRecord

    }

    /**
     * Same record rule as isNewRecord with one dedicated key, default -1 and strict greater-than.
     */
    @JvmStatic
    fun isNewRecordWordFresh(points: Int, context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("achievements", Context.MODE_PRIVATE)
        val isNewRecord = points > sharedPreferences.getInt("achievements.word_fresh_max_score", -1)

        if (isNewRecord) {
            sharedPreferences.edit().putInt("achievements.word_fresh_max_score", points).apply()
        }

        return isNewRecord

    }

    /**
     * Same record rule again, on the pairs key.
     */
    @JvmStatic
    fun isNewRecordPairs(points: Int, context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("achievements", Context.MODE_PRIVATE)
        val isNewRecord = points > sharedPreferences.getInt("achievements.pairs_max_score", -1)

        if (isNewRecord) {
            sharedPreferences.edit().putInt("achievements.pairs_max_score", points).apply()
        }

        return isNewRecord

    }

    /**
     * Wraps canPlayToday and, when play is refused, shows the limit dialog labelled by where the
     * request came from; the returned value is unchanged.
     */
    @JvmStatic
    fun canPlayTodayWithPossibleWarning(activity: FragmentActivity, isFromMenu: Boolean, gameType: Int): Boolean {
        val canPlay = canPlayToday(activity, gameType)

        if (!canPlay) {
            GamesLimitDialog.newInstance(if (isFromMenu) "games_list" else "restricted").show(activity.supportFragmentManager, "GamesLimitDialog")
        }

        return canPlay
    }

    /**
     * Checks today's counter for the game type against the configured daily limit. A null context
     * returns false even for premium users.
     */
    fun canPlayToday(context: Context?, gameType: Int): Boolean {
        if (context != null) {
            var todayDate = getTodayDate()

            // Four types get their own counter suffix; any other type uses the bare date key, so
            // all such types share one counter.
            when (gameType) {
                Commons.GAME_TYPE_RANDOM -> todayDate += "_random"
                Commons.GAME_TYPE_MOTS_MELES -> todayDate += "_mots"
                Commons.GAME_TYPE_CIR -> todayDate += "_cir"
                Commons.GAME_TYPE_PAIRS -> todayDate += "_pairs"
            }

            val gamesPlayed = context.getSharedPreferences("fr.fenbelix.crosswords.games_daily_limit", Context.MODE_PRIVATE).getInt(todayDate, 0)
            // Premium bypasses the limit. Otherwise, with a limit of 3, a counter of 2 allows play
            // and 3 refuses it; the same limit applies to every type.
            return isPremium() || gamesPlayed < Commons.configuration.sevenLettersDailyLimit
        }

        return false
    }

    /**
     * Once the daily pairs limit is reached, play is still allowed while the lifetime pairs count
     * is below 5: a count of 4 allows it and 5 refuses it.
     */
    fun canPlayPairs(context: Context?): Boolean {
        var canPlay = canPlayToday(context, Commons.GAME_TYPE_PAIRS)

        if (!canPlay && context != null) {
            val plays = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getInt("fr.fenbelix.crosswords.prefs_save.pairs_plays", 0)
            // The lifetime counter read here is only increased by playedPairs and is never reset
            // in this object.
            canPlay = plays < 5
        }

        return canPlay
    }

    /**
     * Increments both the lifetime pairs counter and today's pairs counter, so canPlayPairs and
     * canPlayToday both see the game.
     */
    fun playedPairs(context: Context?) {
        if (context != null) {
            val sharedPreferences = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
            val plays = sharedPreferences.getInt("fr.fenbelix.crosswords.prefs_save.pairs_plays", 0) + 1
            sharedPreferences.edit().putInt("fr.fenbelix.crosswords.prefs_save.pairs_plays", plays).apply()

            increaseGamesPlayed(context, Commons.GAME_TYPE_PAIRS)
        }
    }

    /**
     * Increments today's counter for the game type; the suffix mapping must match canPlayToday or
     * the limit would read a different key.
     */
    @JvmStatic
    fun increaseGamesPlayed(context: Context, gameType: Int) {
        val sharedPreferences = context.getSharedPreferences("fr.fenbelix.crosswords.games_daily_limit", Context.MODE_PRIVATE)

        var todayDate = getTodayDate()
        when (gameType) {
            Commons.GAME_TYPE_RANDOM -> todayDate += "_random"
            Commons.GAME_TYPE_MOTS_MELES -> todayDate += "_mots"
            Commons.GAME_TYPE_CIR -> todayDate += "_cir"
            Commons.GAME_TYPE_PAIRS -> todayDate += "_pairs"
        }

        // Counters for earlier dates stay in the file, because each day writes a new key and none
        // is removed.
        val plays = sharedPreferences.getInt(todayDate, 0) + 1
        sharedPreferences.edit().putInt(todayDate, plays).apply()
    }

    /**
     * Dims the content behind an open dialog to 75 percent; when the dialog or its window does not
     * exist yet, nothing changes.
     */
    @JvmStatic
    fun makeDialogBackground(dialog: BaseDialog) {
        val windowLayoutParams = dialog.dialog?.window?.attributes
        if (windowLayoutParams != null) {
            windowLayoutParams.dimAmount = 0.75f
            @Suppress("DEPRECATION")
            windowLayoutParams.flags = windowLayoutParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            // Assigning the attributes back is what makes the window apply the new dim values.
            dialog.dialog?.window?.attributes = windowLayoutParams
        }
    }

    /**
     * Returns midnight today in milliseconds, built by zeroing hour, minute, second and
     * millisecond.
     */
    fun getTimeMillisOfStartDay(): Long {
        // The locale only affects calendar rules such as the first day of the week; the time zone
        // is still the device default.
        val calendar = Calendar.getInstance(Locale.FRANCE)
        calendar.time = Date(System.currentTimeMillis())
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    /**
     * Posts a notification that opens the given intent. messageHash is both the pending intent
     * request code and the notification id, so equal hashes replace each other and different ones
     * stack.
     */
    fun showNotification(context: Context, title: String, intent: Intent, messageHash: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        val pendingIntent = PendingIntent.getActivity(context, messageHash, intent, 0)
        val builder = NotificationCompat.Builder(context, "channel_notifications")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(title))
                .setContentText(title)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setColor(getColor(context.resources, R.color.notification_color))

        // Before Oreo there are no channels, so lights, vibration and sound are set on each
        // notification, with sound only inside the same daytime hour window used by
        // setupNotificationsChannels.
        if (!hasOreo()) {
            builder.setLights(getColor(context.resources, R.color.notification_color), 1000, 1000)
            builder.setDefaults(Notification.DEFAULT_VIBRATE)
            if (Calendar.getInstance()[Calendar.HOUR_OF_DAY] >= Commons.GCM_SOUND_START_HOUR && Calendar.getInstance()[Calendar.HOUR_OF_DAY] < Commons.GCM_SOUND_END_HOUR) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND)
            } else {
                builder.setDefaults(Notification.DEFAULT_VIBRATE)
            }
        }
        // NotificationManagerCompat forwards to the platform manager; on Oreo and later the
        // channel's own settings take effect.
        notificationManager.notify(messageHash, builder.build())
    }

    /**
     * Collects every descendant whose tag equals the given value, depth first; a group's matching
     * children come before the group itself.
     */
    fun getViewsByTag(root: ViewGroup, tag: String?): List<View> {
        val views = ArrayList<View>()
        val childCount = root.childCount
        for (i in 0 until childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                views.addAll(getViewsByTag(child, tag))
            }

            val tagObj = child.tag
            // Views with a null tag never match, even when the requested tag is null.
            if (tagObj != null && tagObj == tag) {
                views.add(child)
            }
        }
        return views
    }

    /**
     * Replaces Commons.configuration with the stored JSON; when nothing is stored, the current
     * configuration stays as is.
     */
    fun loadConfigurationFile(context: Context) {
        val data = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                .getString("fr.fenbelix.crosswords.prefs_save.configuration_file", null)

        if (!TextUtils.isEmpty(data)) {
            Commons.configuration = Commons.sGson.fromJson(data, Configuration::class.java)
        }
    }

    /**
     * Writes Commons.configuration to the same key that loadConfigurationFile reads.
     */
    fun saveConfigurationFile(context: Context) {
        context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                .edit()
                .putString("fr.fenbelix.crosswords.prefs_save.configuration_file", Commons.sGson.toJson(Commons.configuration))
                .apply()
    }

    /**
     * Applies the stored night-mode setting app-wide through AppCompatDelegate; a null context
     * changes nothing.
     */
    fun setNightMode(context: Context?) {
        if (context != null) {
            when (context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE).getInt("fr.fenbelix.crosswords.prefs_save.night_mode", Commons.SETTINGS_NIGHT_MODE_DEFAULT)) {
                // auto
                Commons.SETTINGS_NIGHT_MODE_AUTO -> {
                    // Auto follows the system theme from Android 10 on and the battery-saver state
                    // on earlier releases.
                    if (hasQ()) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                    }
                }
                // off
                Commons.SETTINGS_NIGHT_MODE_NEVER -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

                // on
                Commons.SETTINGS_NIGHT_MODE_ON -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    /**
     * Applies an HPButtonState to a button group: big or small graphic, text and background. Each
     * child view is optional, and a missing one is skipped.
     */
    fun setButton(viewGroup: ViewGroup?, buttonState: HPButtonState, isBig: Boolean) {
        if (viewGroup != null) {
            val imageView = viewGroup.findViewById<ImageView>(R.id.new_hp_button_gfx)
            if (imageView != null) {
                imageView.setImageResource(if (isBig) buttonState.bigGfxId else buttonState.smallGfxId)
            }
        }

        if (viewGroup != null) {
            val textView = viewGroup.findViewById<TextView>(R.id.new_hp_button_text)
            if (textView != null) {
                textView.setText(buttonState.textId)
            }
        }

        viewGroup?.setBackgroundResource(buttonState.backgroundId)
    }

    /**
     * Restores sudoku progress from preferences into Commons.sSudoku; when none is stored, builds
     * and saves the starting progress instead.
     */
    fun loadSudoku(context: Context?) {
        if (context != null) {
            val gamesSaveData = context.getSharedPreferences(Commons.PREFS_GAME_SUDOKU, Context.MODE_PRIVATE)
                    .getString(Commons.PREFS_GAME_SUDOKU_GAMES_PROGRESS, null)

            if (!TextUtils.isEmpty(gamesSaveData)) {
                Commons.sSudoku.clear()
                Commons.sSudoku.addAll(Commons.sGson.fromJson(gamesSaveData, Array<Difficulty>::class.java))
            } else {
                // After this first-run path has saved progress, later calls take the restore
                // branch.
                setInitialSudokuProgress(context)
            }
        }
    }

    /**
     * Writes all of Commons.sSudoku as JSON under the same key that loadSudoku reads.
     */
    fun saveSudoku(context: Context?) {
        if (context != null) {
            context.getSharedPreferences(Commons.PREFS_GAME_SUDOKU, Context.MODE_PRIVATE).edit()
                    .putString(Commons.PREFS_GAME_SUDOKU_GAMES_PROGRESS, Commons.sGson.toJson(Commons.sSudoku))
                    .apply()
        }
    }

    /**
     * Rebuilds Commons.sSudoku from the bundled difficulty configuration, one Difficulty per
     * entry, and persists it right away.
     */
    fun setInitialSudokuProgress(context: Context?) {
        if (context != null) {
            val difficultyArray = Commons.sGson.fromJson(loadFileFromAssets(context, "sudoku/configuration.json"), Array<DifficultyHelper>::class.java)
            val difficultyList = difficultyArray.asList()

            Commons.sSudoku.clear()

            for (item in difficultyList) {
                val grids = ArrayList<SudokuGrid>()
                // Grid numbers run from 1 to count; a count of 0 gives an empty list.
                for (i in 1..item.count) {
                    // The second argument is true only for numbers above item.free: with count 10
                    // and free 3, grids 1 to 3 get false and 4 to 10 get true. The third argument
                    // always starts at 0.
                    grids.add(SudokuGrid(i, i > item.free, 0))
                }
                Commons.sSudoku.add(Difficulty(item.id, item.name, grids))
            }

            saveSudoku(context)
        }
    }

    /**
     * Stores both token strings from Commons under their keys; loadAgoraToken reads them back.
     */
    @JvmStatic
    fun saveAgoraToken(context: Context) {
        context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                .edit()
                .putString("fr.fenbelix.crosswords.prefs_save.agora_token", Commons.sAgoraToken)
                .putString("fr.fenbelix.crosswords.prefs_save.agora_refresh_token", Commons.sAgoraRefreshToken)
                .apply()
    }

    /**
     * Removes both stored token strings in one editor; the values held in Commons are left as they
     * are.
     */
    fun removeAgoraToken(context: Context) {
        context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                .edit()
                .remove("fr.fenbelix.crosswords.prefs_save.agora_token")
                .remove("fr.fenbelix.crosswords.prefs_save.agora_refresh_token")
                .apply()
    }

    /**
     * Called from loadPremiumLoginInfo; a missing key sets the matching Commons field to null.
     */
    private fun loadAgoraToken(context: Context) {
        val preferences = context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
        Commons.sAgoraToken = preferences.getString("fr.fenbelix.crosswords.prefs_save.agora_token", null)
        Commons.sAgoraRefreshToken = preferences.getString("fr.fenbelix.crosswords.prefs_save.agora_refresh_token", null)
    }

    /**
     * Stores the user as JSON only while Commons.user is set; otherwise the previously stored user
     * stays.
     */
    fun saveUser(context: Context) {
        if (Commons.user != null) {
            context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fr.fenbelix.crosswords.prefs_save.user_data_new", Commons.sGson.toJson(Commons.user))
                    .apply()
        }
    }

    /**
     * The stored user is removed only while Commons.user is still set, so call this before
     * clearing it.
     */
    fun removeUser(context: Context) {
        if (Commons.user != null) {
            context.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
                    .edit()
                    .remove("fr.fenbelix.crosswords.prefs_save.user_data_new")
                    .apply()
        }
    }

    /**
     * Returns a device id cached in its own preference file, reading ANDROID_ID and storing it on
     * the first call.
     */
    fun getDeviceId(context: Context): String? {
        var deviceId = context.getSharedPreferences("fr.fenbelix.crosswords.data", Context.MODE_PRIVATE).getString("fr.fenbelix.crosswords.data.device_id", "")

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            context.getSharedPreferences("fr.fenbelix.crosswords.data", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fr.fenbelix.crosswords.data.device_id", deviceId)
                    .apply()
        }

        // Later calls return the stored value without consulting the system setting again.
        return deviceId
    }

    // Exceptions are deliberately ignored
    fun handleException(e: Exception) {
    }
}
