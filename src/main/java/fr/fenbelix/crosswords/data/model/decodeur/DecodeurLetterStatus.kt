/*
 * Enumerates the four status values a decoder letter can take.
 */
package fr.fenbelix.crosswords.data.model.decodeur

enum class DecodeurLetterStatus {
    STATUS_NONE,
    STATUS_OK,
    STATUS_NOK,
    STATUS_HINT,
    ;
}
