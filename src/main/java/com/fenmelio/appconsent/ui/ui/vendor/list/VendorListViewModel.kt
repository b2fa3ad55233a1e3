/*
 * Looks up one consentable by id in the consent from AppConsentCore and exposes it as LiveData,
 * emitting Loading first, then Success or Error for each consent value.
 */
package com.fenmelio.appconsent.ui.ui.vendor.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.fenmelio.appconsent.core.AppConsentCore
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.ui.model.Response
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map

internal class VendorListViewModel(
    private val appConsentCore: AppConsentCore
) : ViewModel() {
    fun getConsentable(id: Int): LiveData<Response<Consentable>> {
        return liveData {
            emit(Response.Loading())
            // Exceptions thrown by getConsent or the id lookup are caught and emitted as Error,
            // which ends collection; an id with no match yields null, handled below.
            appConsentCore
                .getConsent()
                .map { it.consentables.firstOrNull { c -> c.id == id } }
                .catch { emit(Response.Error(it)) }
                .collect {
                    when (it != null) {
                        true -> emit(Response.Success(it))
                        else -> emit(Response.Error(IllegalArgumentException("Consentable not found")))
                    }
                }
        }
    }
}
