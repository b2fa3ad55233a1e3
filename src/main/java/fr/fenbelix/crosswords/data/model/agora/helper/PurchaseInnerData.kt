/*
 * Optional purchase details, a URL and a source, plus a fixed app value.
 */
package fr.fenbelix.crosswords.data.model.agora.helper

class PurchaseInnerData(
        val url: String?,
        val source: String?
) {
    private val app = "Game"
}
