/*
 * Response payload that carries only an offer slug.
 */
package fr.fenbelix.crosswords.data.model.agora.helper

class OfferResponse(val slug: String)
