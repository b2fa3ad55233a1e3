package com.fenmelio.appconsent.core.model.reducer.action

/**
 * Action for accepting all.
 */
object AcceptAll : Action
