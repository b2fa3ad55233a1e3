package com.fenmelio.appconsent.core.model.api

/**
 * What the host app knows of its user, shared through xChange when allowed.
 */
class XChangeUserData(val gender: GenderType? = null, val birthYear: Int? = null)
