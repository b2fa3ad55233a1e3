package com.fenmelio.appconsent.core.model.reducer.action

/**
 * Action for refusing all.
 */
object RefuseAll : Action
