package com.fenmelio.appconsent.core.model.reducer.action

/**
 * A change of the consent state, dispatched to the store.
 */
interface Action
