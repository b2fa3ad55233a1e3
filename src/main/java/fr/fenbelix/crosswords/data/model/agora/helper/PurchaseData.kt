/*
 * Bundles a purchase token, a product id, a package name and optional inner data. It turns them
 * into a JSON request body.
 */
package fr.fenbelix.crosswords.data.model.agora.helper

import fr.fenbelix.crosswords.Commons
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class PurchaseData(
        val token: String,
        val product_id: String,
        val package_name: String,
        val purchase_data: PurchaseInnerData?
) {
    /**
     * Serializes the whole object again on every read, with Commons.sGson and a UTF-8 JSON media
     * type.
     */
    val requestBody: RequestBody
        get() = Commons.sGson.toJson(this).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
}
