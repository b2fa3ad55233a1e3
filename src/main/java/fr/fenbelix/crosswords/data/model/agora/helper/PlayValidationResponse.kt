/*
 * Response payload with the id of a validated play, possibly null.
 */
package fr.fenbelix.crosswords.data.model.agora.helper

class PlayValidationResponse(val id: String?)
