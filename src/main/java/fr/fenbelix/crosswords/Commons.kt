/*
 * Holds app-wide constants and process-wide mutable state in a single Kotlin object: preference
 * keys, intent and bundle parameter names, push payload field names, game, mode and status codes,
 * asset database names and versions, drawable and string resource tables, and cached game data and
 * billing objects. Because it is an object, it is created once per process on first access. Every
 * caller shares its var fields and lists, and the code adds no locking. Several groups of int
 * codes line up by value with positions in arrays declared here, so the order of entries in those
 * arrays is part of their meaning.
 */
package fr.fenbelix.crosswords

import android.annotation.SuppressLint
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.fenmelio.appconsent.ui.AppConsentUI
import fr.fenbelix.crosswords.data.model.Configuration
import fr.fenbelix.crosswords.data.model.User
import fr.fenbelix.crosswords.data.model.crossword.Family
import fr.fenbelix.crosswords.data.model.crossword.helper.SaveDescriptor
import fr.fentefen.lefigarov3.data.model.sudoku.Difficulty
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * This lint check flags SimpleDateFormat built without an explicit Locale. Only FULL_HOUR_FORMAT
 * omits one, so it formats with the device default locale, while the two display formats are fixed
 * to Locale.FRANCE.
 */
@SuppressLint("SimpleDateFormat")
object Commons {

    /**
     * FENBELIX_APP_ID and FENBELIX_APPLICATION_ID hold the same package name. Changing one without the
     * other splits the places that use them.
     */
    const val FENBELIX_APP_ID = "fr.fentefen.lefigarov3"
    const val FENBELIX_APPLICATION_ID = "fr.fentefen.lefigarov3"
    const val KIOSK_APPLICATION_ID = "com.milibris.standalone.app.lefigaro"

    const val ACTIVATE_ACCOUNT_URL = "https://client.publisher.example/espaceclient/afficherInitialisation"
    const val FORGOT_PASSWORD_URL = "https://plus.publisher.example/connexion/password"
    const val SETTINGS_FAQ = "https://faq.publisher.example/hc/fr/articles/jeux-aide-et-support"
    /**
     * Declared as a plain val of type Long, not const, so it is read through the object at runtime
     * rather than inlined at each use.
     */
    val FENBELIX_EXPIRATION_WARNING_DAYS = 7L

    /**
     * Alpha runs from 0.0 for fully transparent to 1.0 for fully opaque. A disabled view drawn at
     * 0.5 shows at half strength next to an enabled one at 1.0.
     */
    const val DISABLED_ALPHA = 0.5f
    const val ENABLED_ALPHA = 1.0f
    const val IMAGE_DEFAULT_RATIO = 1.78f

    const val SPLASH_TIME = 4000L
    /**
     * Int.toChar() on 0 yields the NUL character, not a space. A cell holding ' ' is therefore not
     * equal to EMPTY_CHAR.
     */
    const val EMPTY_CHAR = 0.toChar()
    /**
     * The "dd/MM/yy" pattern zero-pads day and month and keeps only the last two digits of the
     * year.
     */
    val FENBELIX_DISPLAY_DATE_FORMAT = SimpleDateFormat("dd/MM/yy", Locale.FRANCE)
    /**
     * With Locale.FRANCE, "MMMM" prints the full French month name and "d" prints the day without
     * zero padding.
     */
    val DISPLAY_DATE_FORMAT = SimpleDateFormat("d MMMM", Locale.FRANCE)
    /**
     * The "HH" pattern counts hours from 0 to 23, so a countdown under an hour reads "00:MM:SS".
     */
    val FULL_HOUR_FORMAT = SimpleDateFormat("HH:mm:ss")
    /**
     * Broadcast action strings only reach receivers registered for the identical string, so sender
     * and receiver must both use these constants.
     */
    const val BROADCAST_LOGIN = "fenbelix.action.LOGIN"
    const val BROADCAST_CREATE = "fenbelix.action.CREATE"
    const val BROADCAST_SUBSCRIPTION_PREMIUM_CHANGED = "fenbelix.action.SUBSCRIPTION_PREMIUM_CHANGED"
    const val BROADCAST_SOMETHING_DOWNLOADED = "fenbelix.action.SOMETHING_DOWNLOADED"
    const val DEFAULT_CONNECTION_TIMEOUT = 5000L
    const val DEFAULT_READ_TIMEOUT = 10000L

    // system UI visibility flags for full-screen mode
    const val UI_OPTIONS = 4870
    const val WEBVIEW_TAG = "webview"

    /**
     * GAMES_SEVEN_LETTERS (0) and GAMES_COUNT_IT_RIGHT (1) match the positions in NUMBER_OF_GAMES
     * and PREFS_DAILY_CHALLENGE_SET. GAMES_NO_GAME (-1) lies outside both arrays, so it must be
     * checked before it is used as an index.
     */
    const val GAMES_COUNT_IT_RIGHT = 1
    const val GAMES_NO_GAME = -1
    const val GAMES_SEVEN_LETTERS = 0
    /**
     * This is a plain val, so the key built from it below must also be a plain val: a const may
     * only be templated from other consts.
     */
    val PREFS_GAME_SUDOKU = "fr.fenbelix.crosswords.game_sudoku"
    /**
     * Keys built by string templates depend on their prefix. This one becomes
     * "fr.fenbelix.crosswords.game_sudoku.game_sudoku_games_progress", so renaming the prefix
     * silently orphans values already saved under the old key.
     */
    val PREFS_GAME_SUDOKU_GAMES_PROGRESS = "$PREFS_GAME_SUDOKU.game_sudoku_games_progress"

    /**
     * Because this prefix is const, every PREFS_DATA_SAVE_* key templated from it can be const as
     * well.
     */
    const val PREFS_DATA_SAVE = "fr.fenbelix.crosswords.data"
    /**
     * This resolves to "fr.fenbelix.crosswords.data.device_id". The same prefix rule applies to the
     * PREFS_DATA_SAVE_* keys below.
     */
    const val PREFS_DATA_SAVE_DEVICE_ID = "$PREFS_DATA_SAVE.device_id"

    const val PREFS_DATA_SAVE_NOTIFICATIONS_TOKEN = "$PREFS_DATA_SAVE.token"
    const val PREFS_DATA_SAVE_LAST_SEND_ENV = "$PREFS_DATA_SAVE.last_send_env"
    const val PREFS_DATA_SAVE_LAST_SEND_VERSION = "$PREFS_DATA_SAVE.last_send_version"
    const val PREFS_DATA_SAVE_LAST_SEND_DEVICE_ID = "$PREFS_DATA_SAVE.last_send_device_id"
    const val PREFS_DATA_SAVE_LAST_SEND_TOKEN = "$PREFS_DATA_SAVE.last_send_token"

    const val PREFS_DECODEUR_SOLVED_QUOTES = "fr.fenbelix.crosswords.prefs_decodeur_solved_quotes"

    const val PREFS_SAVE_CONFIGURATION_FILE = "fr.fenbelix.crosswords.prefs_save.configuration_file"
    const val PREFS_SAVE_DAILY_FENBELIX_WAS_PLAYED =
        "fr.fenbelix.crosswords.prefs_save.daily_fenbelix_was_played"
    const val PREFS_SAVE_FLECHES_DAILY_FENBELIX_WAS_PLAYED =
        "fr.fenbelix.crosswords.prefs_save.fleches_daily_fenbelix_was_played"
    const val PREFS_SAVE_GAMES_DAILY_LIMIT = "fr.fenbelix.crosswords.games_daily_limit"
    const val PREFS_SAVE_DOWNLOADED_DATA_SAVE =
        "fr.fenbelix.crosswords.prefs_save.downloaded_data"  //for family
    const val PREFS_SAVE_FLECHES_DOWNLOADED_DATA_SAVE =
        "fr.fenbelix.crosswords.prefs_save.fleches_downloaded_data"      //for family
    const val PREFS_SAVE_DESCRIPTOR_SAVE =
        "fr.fenbelix.crosswords.prefs_save.descriptor_save" //for crosswordId, index
    const val PREFS_SAVE_USER_DATA =
        "fr.fenbelix.crosswords.prefs_save.user_data_new"
    /**
     * The PREFS_SAVE_* keys around this one spell out the same "fr.fenbelix.crosswords.prefs_save"
     * prefix as literal text instead of templating it. Changing this constant does not change
     * them.
     */
    const val PREFS_SAVE = "fr.fenbelix.crosswords.prefs_save"
    const val PREFS_SAVE_LAST_HISTORY_DOWNLOAD =
        "fr.fenbelix.crosswords.prefs_save.last_history_download"
    const val PREFS_SAVE_FLECHES_LAST_HISTORY_DOWNLOAD =
        "fr.fenbelix.crosswords.prefs_save.fleches_last_history_download"
    const val PREFS_SAVE_NOTIFICATION = "fr.fenbelix.crosswords.prefs_save.notification"
    /**
     * This is the value paired with PREFS_SAVE_NOTIFICATION for when no stored setting exists yet.
     */
    const val PREFS_SAVE_NOTIFICATION_DEFAULT = true
    const val PREFS_SAVE_PUSHES_SHOWN = "fr.fenbelix.crosswords.prefs_save.pushes_shown"
    const val PREFS_SAVE_NIGHT_MODE = "fr.fenbelix.crosswords.prefs_save.night_mode"
    const val SETTINGS_NIGHT_MODE_NEVER = 0
    const val SETTINGS_NIGHT_MODE_AUTO = 1
    /**
     * The default has the same value as SETTINGS_NIGHT_MODE_AUTO, so an unset night-mode
     * preference behaves like "auto". SETTINGS_NIGHT_MODE_ON is 2, not the next number after the
     * default.
     */
    const val SETTINGS_NIGHT_MODE_DEFAULT = 1
    const val SETTINGS_NIGHT_MODE_ON = 2
    const val PREFS_SAVE_PREMIUM_FROM_SUBSCRIPTION =
        "fr.fenbelix.crosswords.prefs_save.premium_from_subscription"
    const val PREFS_SAVE_SUBSCRIPTION_ID = "fr.fenbelix.crosswords.prefs_save.subscription_id"
    const val PREFS_SAVE_SUBSCRIPTION_TOKEN =
        "fr.fenbelix.crosswords.prefs_save.subscription_token"
    const val PREFS_SAVE_SUBSCRIPTION_LOCATION =
        "fr.fenbelix.crosswords.prefs_save.subscription_location"

    const val PREFS_SAVE_MAIL = "fr.fenbelix.crosswords.prefs_save.mail"
    const val PREFS_SAVE_PASSWORD = "fr.fenbelix.crosswords.prefs_save.password"

    const val PREFS_SAVE_TOTAL_TIME_SOLVED = "fr.fenbelix.crosswords.prefs_save.total_time_solved"
    const val PREFS_SAVE_TOTAL_SOLVED = "fr.fenbelix.crosswords.prefs_save.total_solved"
    const val PREFS_SAVE_NUMBER_OF_LAUNCHES =
        "fr.fenbelix.crosswords.prefs_save.number_of_launches"

    const val PREFS_SAVE_AGORA_TOKEN = "fr.fenbelix.crosswords.prefs_save.agora_token"
    const val PREFS_SAVE_AGORA_REFRESH_TOKEN =
        "fr.fenbelix.crosswords.prefs_save.agora_refresh_token"

    /**
     * The OPTION_* codes (letter 0, word 1, grid 2) and the OPTION_DECODEUR_* codes (letter 0,
     * grid 1) are separate sets. A decodeur grid code of 1 equals OPTION_WORD, so the two sets
     * must not be mixed.
     */
    const val OPTION_LETTER = 0
    const val OPTION_WORD = 1
    const val OPTION_GRID = 2

    const val OPTION_DECODEUR_LETTER = 0
    const val OPTION_DECODEUR_GRID = 1

    /**
     * The login outcomes start at 1, so 0 is not one of the three codes.
     */
    const val LOGIN_CONNECTION_ERROR = 1
    const val LOGIN_LOGIN = 2
    const val LOGIN_NOT_LOGIN = 3

    const val CHANNEL_NOTIFICATIONS = "channel_notifications"

    const val WORD_FRESH_TRAINING = 0
    const val WORD_FRESH_TIME_LIMIT = 1
    const val WORD_FRESH_EXPERT = 2

    // gcm
    const val PUSH_TOPIC = "crosswords_general"
    /**
     * GCM_TYPE_UNKNOWN is 0 and GCM_TYPE_CROSSWORD is 1. The string constants that follow are
     * field names read from a push payload, not type codes.
     */
    const val GCM_TYPE_UNKNOWN = 0
    const val GCM_TYPE_CROSSWORD = 1
    const val GCM_IMAGE = "image"
    const val GCM_MESSAGE = "message"
    const val GCM_TITLE = "title"
    /**
     * This is the same string as PARAM_DOWNLOADABLE_TYPE, and GCM_PUSH_ID, GCM_PUSH_FORMAT and
     * GCM_PUSH_SOURCE likewise equal their PARAM_* counterparts. A payload key can therefore be
     * reused directly as a parameter name.
     */
    const val GCM_DOWNLOADABLE_TYPE = "downloadable_type"
    const val GCM_PUSH_ID = "push_id"
    const val GCM_PUSH_FORMAT = "push_format"
    /**
     * The payload keys for family and crossword are camelCase ("familyId", "crosswordId"). They
     * differ from the snake_case PARAM_FAMILY_ID and PARAM_CROSSWORD_ID, so the two cannot be
     * swapped.
     */
    const val GCM_FAMILY_ID = "familyId"
    const val GCM_CROSSWORD_ID = "crosswordId"
    const val GCM_TIMESTAMP = "timestamp"
    const val GCM_DOWNLOADABLE = "downloadable"
    /**
     * The value works out to 24 × 60 = 1440 minutes.
     */
    const val GCM_MESSAGE_TIME_VALIDITY = 24 * 60 // 1 day (in minutes)
    const val GCM_SOUND_START_HOUR = 6
    const val GCM_SOUND_END_HOUR = 22
    const val GCM_KEEP_DAYS_IMAGES = 7
    const val GCM_PUSH_SOURCE = "push_source"

    // database names in assets
    const val DB_SEVEN_NAME = "fr_seven.db"
    const val DB_FRESH_NAME = "fr_fresh.db"
    const val DB_DECODEUR_NAME = "quote.db"
    const val DB_SEVEN_VERSION = 5
    const val DB_FRESH_VERSION = 3
    const val DB_DECODEUR_VERSION = 7
    const val DB_SEVEN_FOLDER = "seven/"
    const val DB_FRESH_FOLDER = "word_fresh/"
    const val DB_DECODEUR_FOLDER = "decodeur/"
    const val DECODEUR_FREE_GAMES = 10
    /**
     * These two totals fill NUMBER_OF_GAMES in GAMES_* order: index 0 holds 23235 and index 1
     * holds 20000.
     */
    const val TOTAL_SEVEN_LETTERS_WORDS = 23235
    const val TOTAL_COUNT_IT_RIGHT_QUESTIONS = 20000
    const val SUDOKU_ASSETS_FOLDER = "sudoku/"
    /**
     * PREFS_DATABASE and ACTION_DATABASE are both the string "database". They are distinguished
     * only by where each is used.
     */
    const val PREFS_DATABASE = "database"
    const val ACTION_DATABASE = "database"
    const val GAME_TYPE_SINGLE_PLAYER = 1
    const val GAME_TYPE_DAILY_CHALLANGE = 2
    const val GAME_TYPE_RANDOM = 3
    const val GAME_TYPE_MOTS_MELES = 4
    const val GAME_TYPE_CIR = 5
    const val GAME_TYPE_PAIRS = 6

    //downloadable state
    const val STATUS_NOT_STARTED = 0
    const val STATUS_ONGOING = 1
    const val STATUS_ENDED = 2

    /**
     * Values here are 2 for fleches, 1 for normal and -1 for not downloadable, so 0 is not one of
     * the three codes.
     */
    const val CROSSWORD_FLECHES_DOWNLOADABLE = 2
    const val CROSSWORD_NORMAL_DOWNLOADABLE = 1
    const val CROSSWORD_NOT_DOWNLOADABLE = -1

    /**
     * A single Gson instance shared by every caller, rather than one built for each conversion.
     */
    val sGson = Gson()
    /**
     * Seven sizes in ascending order from 100 to 1000.
     */
    val IMAGE_SIZES = intArrayOf(100, 200, 300, 400, 600, 800, 1000)

    // parameters
    const val PARAM_SOURCE = "source"
    const val PARAM_URL = "url"
    const val PARAM_FAMILY_ID = "family_id"
    const val PARAM_CATEGORY_ID = "category_id"
    const val PARAM_CROSSWORD_ID = "crossword_id"
    const val PARAM_POSITION = "position"
    const val PARAM_IS_DOWNLOADABLE = "is_downloadable"
    const val PARAM_DOWNLOADABLE_TYPE = "downloadable_type"
    const val PARAM_GAME_TYPE = "game_type"
    const val PARAM_TIME = "time"
    const val PARAM_ID = "id"
    const val PARAM_NAME = "name"
    const val PARAM_CATEGORY_NAME = "category_name"
    const val PARAM_DIFFICULTY_ID = "difficulty_id"
    const val PARAM_MISTAKES = "mistakes"
    const val PARAM_PUSH_TITLE = "push_title"
    const val PARAM_PUSH_DATE = "push_date"
    const val PARAM_PUSH_HOUR = "push_hour"
    const val PARAM_PUSH_FORMAT = "push_format"
    const val PARAM_PUSH_ID = "push_id"
    const val PARAM_RETURNS = "returns"
    const val PARAM_NUMBER = "number"
    const val PARAM_IS_CREATE_ACCOUNT = "is_create_account"
    const val PARAM_MAIL = "mail"
    const val PARAM_PASSWORD = "password"
    const val PARAM_SURNAME = "surname"
    const val PARAM_LOCATION = "location"
    const val PARAM_QUOTE_ID = "quote_id"
    const val PARAM_TOTAL_QUOTES = "total_quotes"
    const val PARAM_IS_FROM_PUSH = "is_from_push"
    const val PARAM_PUSH_SOURCE = "push_source"
    /**
     * The custom result code 9853 is distinct from Activity.RESULT_OK (-1), so a caller testing
     * for success must compare against this constant.
     */
    const val REQUEST_CODE_SUBSCRIBE_PREMIUM = 9852
    const val RESULT_CODE_SUCCESS = 9853

    const val SAVED_PUSH_FOLDER = "push"

    // pop ups
    const val POP_UP_RESTRICTED = 0
    const val POP_UP_CONTINUE = 1
    const val POP_UP_FINISHED = 2
    const val POP_UP_RATE_ME = 3

    /**
     * The four POP_UP_* arrays each hold four entries in the order restricted, continue, finished,
     * rate-me, which matches POP_UP_RESTRICTED through POP_UP_RATE_ME (0–3). Adding a pop-up means
     * appending to all four arrays at the same position. The rate-me entry uses a transparent
     * image as its graphic.
     */
    val POP_UP_GFX_IDS = intArrayOf(
        R.drawable.crosswords_restricted_gfx,
        R.drawable.crosswords_continue_gfx,
        R.drawable.crosswords_finish_gfx,
        R.drawable.transparent_image
    )

    val POP_UP_TITLE_IDS = intArrayOf(
        R.string.crossword_pop_up_restricted_title,
        R.string.crossword_pop_up_continue_title,
        R.string.crossword_pop_up_finished_title,
        R.string.rate_me_rate_title
    )

    val POP_UP_INFO_IDS = intArrayOf(
        R.string.crossword_pop_up_restricted_info,
        R.string.crossword_pop_up_continue_info,
        R.string.crossword_pop_up_finished_info,
        R.string.rate_me_rate
    )

    val POP_UP_BUTTON_IDS = intArrayOf(
        R.string.crossword_pop_up_restricted_positive,
        R.string.crossword_pop_up_continue_positive,
        R.string.crossword_pop_up_finished_positive,
        R.string.rate_me_yes
    )

    // CROSSWORDS
    val ENABLED_GRIDS_IDS = arrayListOf(
        intArrayOf(
            R.drawable.grid_medium_1,
            R.drawable.grid_medium_2,
            R.drawable.grid_medium_3,
            R.drawable.grid_medium_4,
            R.drawable.grid_medium_5,
            R.drawable.grid_medium_6
        ),
        intArrayOf(
            R.drawable.grid_small_1,
            R.drawable.grid_small_2,
            R.drawable.grid_small_3,
            R.drawable.grid_small_4,
            R.drawable.grid_small_5,
            R.drawable.grid_small_6
        ),
        intArrayOf(
            R.drawable.grid_medium_1,
            R.drawable.grid_medium_2,
            R.drawable.grid_medium_3,
            R.drawable.grid_medium_4,
            R.drawable.grid_medium_5,
            R.drawable.grid_medium_6
        ),
        intArrayOf(
            R.drawable.grid_big_1,
            R.drawable.grid_big_2,
            R.drawable.grid_big_3,
            R.drawable.grid_big_4,
            R.drawable.grid_big_5,
            R.drawable.grid_big_6
        )
    )

    /**
     * Four rows of six drawables, ordered easy, medium, hard and expert. SUDOKU_DISABLED_GRIDS_IDS
     * has the same shape, so one row and column index picks both the enabled image and its
     * disabled one.
     */
    val SUDOKU_ENABLED_GRIDS_IDS = arrayListOf(
        intArrayOf(
            R.drawable.sudoku_easy_1,
            R.drawable.sudoku_easy_2,
            R.drawable.sudoku_easy_3,
            R.drawable.sudoku_easy_4,
            R.drawable.sudoku_easy_5,
            R.drawable.sudoku_easy_6
        ),
        intArrayOf(
            R.drawable.sudoku_medium_1,
            R.drawable.sudoku_medium_2,
            R.drawable.sudoku_medium_3,
            R.drawable.sudoku_medium_4,
            R.drawable.sudoku_medium_5,
            R.drawable.sudoku_medium_6
        ),
        intArrayOf(
            R.drawable.sudoku_hard_1,
            R.drawable.sudoku_hard_2,
            R.drawable.sudoku_hard_3,
            R.drawable.sudoku_hard_4,
            R.drawable.sudoku_hard_5,
            R.drawable.sudoku_hard_6
        ),
        intArrayOf(
            R.drawable.sudoku_expert_1,
            R.drawable.sudoku_expert_2,
            R.drawable.sudoku_expert_3,
            R.drawable.sudoku_expert_4,
            R.drawable.sudoku_expert_5,
            R.drawable.sudoku_expert_6
        )
    )

    /**
     * A flat array of six drawables rather than a list of rows. MOTS_FLECHES_DISABLED_GRIDS_IDS
     * holds the locked image at each matching position.
     */
    val MOTS_FLECHES_ENABLED_GRIDS_IDS = intArrayOf(
        R.drawable.mots_fleches_list_1,
        R.drawable.mots_fleches_list_2,
        R.drawable.mots_fleches_list_3,
        R.drawable.mots_fleches_list_4,
        R.drawable.mots_fleches_list_5,
        R.drawable.mots_fleches_list_6
    )

    /**
     * These rows line up with ENABLED_GRIDS_IDS: medium, small, medium again, then big, six images
     * each. Rows 0 and 2 hold the same medium drawables in both lists.
     */
    val DISABLED_GRIDS_IDS = arrayListOf(
        intArrayOf(
            R.drawable.grid_medium_disabled_1,
            R.drawable.grid_medium_disabled_2,
            R.drawable.grid_medium_disabled_3,
            R.drawable.grid_medium_disabled_4,
            R.drawable.grid_medium_disabled_5,
            R.drawable.grid_medium_disabled_6
        ),
        intArrayOf(
            R.drawable.grid_small_disabled_1,
            R.drawable.grid_small_disabled_2,
            R.drawable.grid_small_disabled_3,
            R.drawable.grid_small_disabled_4,
            R.drawable.grid_small_disabled_5,
            R.drawable.grid_small_disabled_6
        ),
        intArrayOf(
            R.drawable.grid_medium_disabled_1,
            R.drawable.grid_medium_disabled_2,
            R.drawable.grid_medium_disabled_3,
            R.drawable.grid_medium_disabled_4,
            R.drawable.grid_medium_disabled_5,
            R.drawable.grid_medium_disabled_6
        ),
        intArrayOf(
            R.drawable.grid_big_disabled_1,
            R.drawable.grid_big_disabled_2,
            R.drawable.grid_big_disabled_3,
            R.drawable.grid_big_disabled_4,
            R.drawable.grid_big_disabled_5,
            R.drawable.grid_big_disabled_6
        )
    )

    /**
     * The locked counterpart of MOTS_FLECHES_ENABLED_GRIDS_IDS, position for position.
     */
    val MOTS_FLECHES_DISABLED_GRIDS_IDS = intArrayOf(
        R.drawable.mots_fleches_list_locked_1,
        R.drawable.mots_fleches_list_locked_2,
        R.drawable.mots_fleches_list_locked_3,
        R.drawable.mots_fleches_list_locked_4,
        R.drawable.mots_fleches_list_locked_5,
        R.drawable.mots_fleches_list_locked_6
    )

    /**
     * Same 4 × 6 layout and difficulty order as SUDOKU_ENABLED_GRIDS_IDS.
     */
    val SUDOKU_DISABLED_GRIDS_IDS = arrayListOf(
        intArrayOf(
            R.drawable.sudoku_easy_disabled_1,
            R.drawable.sudoku_easy_disabled_2,
            R.drawable.sudoku_easy_disabled_3,
            R.drawable.sudoku_easy_disabled_4,
            R.drawable.sudoku_easy_disabled_5,
            R.drawable.sudoku_easy_disabled_6
        ),
        intArrayOf(
            R.drawable.sudoku_medium_disabled_1,
            R.drawable.sudoku_medium_disabled_2,
            R.drawable.sudoku_medium_disabled_3,
            R.drawable.sudoku_medium_disabled_4,
            R.drawable.sudoku_medium_disabled_5,
            R.drawable.sudoku_medium_disabled_6
        ),
        intArrayOf(
            R.drawable.sudoku_hard_disabled_1,
            R.drawable.sudoku_hard_disabled_2,
            R.drawable.sudoku_hard_disabled_3,
            R.drawable.sudoku_hard_disabled_4,
            R.drawable.sudoku_hard_disabled_5,
            R.drawable.sudoku_hard_disabled_6
        ),
        intArrayOf(
            R.drawable.sudoku_expert_disabled_1,
            R.drawable.sudoku_expert_disabled_2,
            R.drawable.sudoku_expert_disabled_3,
            R.drawable.sudoku_expert_disabled_4,
            R.drawable.sudoku_expert_disabled_5,
            R.drawable.sudoku_expert_disabled_6
        )
    )

    /**
     * Three alternative string resources for an item that has not been started.
     */
    val NOT_STARTED_IDS = intArrayOf(
        R.string.crosswords_item_start_1,
        R.string.crosswords_item_start_2,
        R.string.crosswords_item_start_3
    )

    // IAP
    const val IAB_REQUEST_CODE = 2810
    const val ADJUST_SECRET_ID = 1L

    const val ADJUST_INFO_1 = 0L
    const val ADJUST_INFO_2 = 0L
    const val ADJUST_INFO_3 = 0L
    const val ADJUST_INFO_4 = 0L

    const val ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN"

    // data, stored to avoid reading files and parsing every single time
    val sData = ArrayList<Family>()
    /**
     * Both downloaded families start as null in each new process and stay null until assigned.
     * Readers must handle null.
     */
    var downloadedData: Family? = null
    var downloadedFlchesData: Family? = null
    /**
     * Like sData, this list starts empty in every process and is only filled when code adds to it.
     */
    val sSudoku = ArrayList<Difficulty>()

    /**
     * Starts false in every process until assigned.
     */
    var sSudokuFastSolving = false

    /**
     * Starts empty in every process until code adds to it.
     */
    val sSaveDataDescriptor = ArrayList<SaveDescriptor>()
    /**
     * Null until a user is assigned. Code that reads it must check for null.
     */
    var user: User? = null
    /**
     * Non-null from the start: a default Configuration instance is used until it is replaced.
     */
    var configuration = Configuration()
    var sAppConsent: AppConsentUI? = null

    @JvmStatic
    var sAgoraToken: String? = null
    @JvmStatic
    var sAgoraRefreshToken: String? = null

    const val PREFS_STARTED_SAVE = "fr.fenbelix.crosswords.prefs_started_save"

    // daily challange
    val NUMBER_OF_GAMES = intArrayOf(TOTAL_SEVEN_LETTERS_WORDS, TOTAL_COUNT_IT_RIGHT_QUESTIONS)
    const val PREFS_DAILY_CHALLENGE_SAVE_SET = "daily_challange.set"
    val PREFS_DAILY_CHALLENGE_COUNT_SAVE_SET = "daily_challange.count_set"
    /**
     * Two keys in GAMES_* order: index 0 is the set key used alongside GAMES_SEVEN_LETTERS and
     * index 1 the count set key used alongside GAMES_COUNT_IT_RIGHT, matching NUMBER_OF_GAMES.
     */
    val PREFS_DAILY_CHALLENGE_SET =
        arrayOf(PREFS_DAILY_CHALLENGE_SAVE_SET, PREFS_DAILY_CHALLENGE_COUNT_SAVE_SET)
    /**
     * The daily-challenge and achievement keys carry no package prefix. Each sub-key repeats its
     * group name as literal text rather than templating it.
     */
    const val PREFS_DAILY_CHALLENGE_SAVE = "daily_challange"

    // achievements
    const val PREFS_ACHIEVEMENTS_SAVE = "achievements"
    const val PREFS_ACHIEVEMENTS_SAVE_MAX_SCORE = "achievements.max_score"
    const val PREFS_ACHIEVEMENTS_SAVE_WORD_FRESH_MAX_SCORE = "achievements.word_fresh_max_score"
    const val PREFS_ACHIEVEMENTS_SAVE_PAIRS_MAX_SCORE = "achievements.pairs_max_score"
    const val PREFS_ACHIEVEMENTS_SAVE_MAX_SCORE_CIR = "achievements.max_score_cir"
    const val PREFS_ACHIEVEMENTS_SAVE_MAX_SCORE_RANDOM = "achievements.max_score_random"

    const val PREFS_SAVE_PAIRS_PLAYS =
        "fr.fenbelix.crosswords.prefs_save.pairs_plays"
    const val PREFS_SAVE_PAIRS_SAVED = "fr.fenbelix.crosswords.prefs_save.pairs_saved"

    // rate-me
    const val PREFS_SAVE_RATE_ME_USED = "fr.fenbelix.crosswords.prefs_save.rate_me_used"
    /**
     * This key ends in "number_of_plays" without a "rate_me" segment, unlike its rate-me
     * neighbours. Any code that reads or writes it must use this exact string.
     */
    const val PREFS_SAVE_RATE_ME_NUMBER_OF_PLAYS =
        "fr.fenbelix.crosswords.prefs_save.number_of_plays"
    const val PREFS_SAVE_RATE_ME_LAST_PLAY =
        "fr.fenbelix.crosswords.prefs_save.rate_me_last_play"
    const val PREFS_SAVE_RATE_ME_LAST_SHOWN =
        "fr.fenbelix.crosswords.prefs_save.rate_me_last_shown"
    const val PREFS_SAVE_RATE_ME_SHOW_ON_START =
        "fr.fenbelix.crosswords.prefs_save.show_on_start"

    const val PREFS_SAVE_ADS_TRACKING_DISALLOWED =
        "fr.fenbelix.crosswords.prefs_save.ads_tracking_disallowed"
    /**
     * Starts true in every process until assigned, so tracking counts as disallowed until the
     * stored preference is applied.
     */
    var sAdsTrackingDisallowed = true

    /**
     * A var, so callers can replace the whole map as well as change its entries. Code holding a
     * reference to the old map will not see a replacement.
     */
    var skuDetails = HashMap<String, SkuDetails>()
    /**
     * Both billing flags start false in every process until assigned.
     */
    var isPremiumFromSubscription: Boolean = false
    var canMakePurchase: Boolean = false
    /**
     * Null until a client is assigned. Callers must check for null before using it.
     */
    var billingClient: BillingClient? = null
    const val PREMIUM_LEVEL_NONE = 0 /* user is not subscribed */
    const val PREMIUM_LEVEL_ACCESS = 1 /* user is subscribed to the 'access' option */
    const val PREMIUM_LEVEL_PREMIUM = 2 /* user is subscribed to the 'premium' option */

    const val PREMIUM_LEVEL_PREMIUM_PLUS = 3 /* user is subscribed to the 'premium plus' option */
}
