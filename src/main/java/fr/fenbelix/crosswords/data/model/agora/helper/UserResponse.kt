/*
 * User payload whose snake_case names follow JSON keys. is_premium has a false default.
 */
package fr.fenbelix.crosswords.data.model.agora.helper

class UserResponse(
        val id: String,
        val legacy_id: Int?,
        val email: String,
        val username: String,
        val first_name: String?,
        val last_name: String?,
        val is_premium: Boolean = false
)
