/*
 * Single callback carrying the new consent status when a switch changes.
 */
package com.fenmelio.appconsent.ui.listener

import com.fenmelio.appconsent.core.model.ConsentStatus

interface SwitchViewListener {
    fun onSwitchChanged(newStatus: ConsentStatus)
}
