/*
 * Runs the introduction screen's accept-all and refuse-all actions as chained AppConsentCore flows
 * in viewModelScope. Each action posts Loading to its own LiveData, then Error or Success, which
 * the screen observes.
 */
package com.fenmelio.appconsent.ui.ui.introduction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenmelio.appconsent.core.AppConsentCore
import com.fenmelio.appconsent.ui.model.Response

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat

class IntroductionViewModel(private val appConsentCore: AppConsentCore) : ViewModel() {

    /**
     * Success carries the Boolean emitted by saveConsents at the end of the chain.
     */
    private val _acceptAll = MutableLiveData<Response<Boolean>>()
    val acceptAll: LiveData<Response<Boolean>> = _acceptAll

    private val _refuseAll = MutableLiveData<Response<Boolean>>()
    val refuseAll: LiveData<Response<Boolean>> = _refuseAll

    /**
     * Consent is fetched, then acceptAll runs, then saveConsents; flatMapConcat uses each upstream
     * value only as a trigger, and any thrown exception ends as Error.
     */
    fun acceptAll() {
        viewModelScope.launch {
            _acceptAll.value = Response.Loading()
            appConsentCore.getConsent()
                .flatMapConcat { appConsentCore.acceptAll() }
                .flatMapConcat { appConsentCore.saveConsents() }
                .catch { _acceptAll.value = Response.Error(it) }
                .collect { _acceptAll.value = Response.Success(it) }
        }
    }

    /**
     * Same chain as acceptAll, with refuseAll as the middle step.
     */
    fun refuseAll() {
        viewModelScope.launch {
            _refuseAll.value = Response.Loading()
            appConsentCore.getConsent()
                .flatMapConcat { appConsentCore.refuseAll() }
                .flatMapConcat { appConsentCore.saveConsents() }
                .catch { _refuseAll.value = Response.Error(it) }
                .collect { _refuseAll.value = Response.Success(it) }
        }
    }

}
