package fr.fenbelix.crosswords.data.model.agora.helper

/**
 * Field names use snake_case as they stand, so JSON keys map straight onto them.
 */
class ErrorInfo(
        val error_id: String?,
        val message: String?
) {
    // These errors are solved by refreshing the access token
    fun needRefreshToken(): Boolean {
        // Comparison is exact and case-sensitive; a null error_id never asks for a refresh.
        return error_id == INVALID_GRANT || error_id == INVALID_TOKEN
    }

    companion object {
        const val INVALID_GRANT = "invalid_grant"
        const val INVALID_TOKEN = "invalid_token"
    }
}
