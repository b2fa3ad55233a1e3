/*
 * Holds mutable app settings with defaults: quiz URL, a free-games switch, the subscription plan
 * and per-game limits.
 */
package fr.fenbelix.crosswords.data.model

class Configuration {
    var gameQuizUrl: String? = null
    var makeGamesFreeForAll = false
    var defaultSubscriptionPlan = 1
    var sevenLettersDailyLimit = 1
    var sudokuDisplayLimit = 50
    var laclosDisplayLimit = 50
}
