package stubs.server.assets

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import stubs.server.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the crosswords assets server (assets.example/h/assets-mobile/), which can't be had.
 * It serves the grid files of stubs/server/data/assets/{type}/{monthDate}/{id}.json and publishes
 * them as a daily series: the grids of a type, in id order, come out one a day, the last one an
 * hour ago, and each stays available for [availableDays]. Dates are sent in seconds.
 * - GET {type}/history.json: the family (id and size from the grids' meta) with all its grids;
 * - GET {type}/index.json: the same with the grids of the last two days only;
 * - GET {type}/{monthDate}/{id}.json: the grid.
 * Point the app at it with the setting crosswords.server.assets=url.
 */
class AssetsServer(private val data: File = File("stubs/server/data/assets"), private val availableDays: Long = 30) : StandInServer() {

    init {
        route("/") { exchange ->
            val path = exchange.requestURI.path.trim('/').split('/')
            when {
                path.size == 2 && path[1] == "history.json" -> 200 to family(path[0], Long.MAX_VALUE)
                path.size == 2 && path[1] == "index.json" -> 200 to family(path[0], 2)
                path.size == 3 && File(data, path.joinToString("/")).isFile -> 200 to File(data, path.joinToString("/")).readBytes()
                else -> 404 to ByteArray(0)
            }
        }
    }

    /** The grids of [type] published in the last [days] days, as the app's Family. */
    private fun family(type: String, days: Long): ByteArray {
        val grids = File(data, type).listFiles().orEmpty().flatMap { month -> month.listFiles().orEmpty().map { month.name to it } }
            .sortedBy { it.second.nameWithoutExtension.toInt() }
        val now = System.currentTimeMillis() / 1000
        val list = JsonArray()
        var meta = JsonObject()
        grids.forEachIndexed { index, (monthDate, file) ->
            meta = JsonParser.parseString(file.readText()).asJsonObject["m"].asJsonObject
            val age = grids.size - 1 - index
            val published = now - TimeUnit.DAYS.toSeconds(age.toLong()) - TimeUnit.HOURS.toSeconds(1)
            if (age < days) list.add(JsonObject().apply {
                add("i", meta["i"]); addProperty("n", index + 1); add("r", meta["r"])
                addProperty("e", published + TimeUnit.DAYS.toSeconds(availableDays)); addProperty("d", monthDate); addProperty("p", published)
            })
        }
        return Gson().toJson(JsonObject().apply {
            add("i", meta["f"]); addProperty("n", type); add("w", meta["w"]); add("h", meta["h"]); add("c", list)
        }).toByteArray()
    }
}
