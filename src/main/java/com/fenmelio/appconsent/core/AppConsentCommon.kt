package com.fenmelio.appconsent.core

import com.fenmelio.appconsent.core.dao.StateDao
import com.fenmelio.appconsent.core.di.CoreInjector
import com.fenmelio.appconsent.core.listener.AppConsentLocationListener
import com.fenmelio.appconsent.core.listener.AppConsentNoticeListener
import com.fenmelio.appconsent.core.model.Consent
import com.fenmelio.appconsent.core.model.ConsentStatus
import com.fenmelio.appconsent.core.model.Consentable
import com.fenmelio.appconsent.core.model.RemoteTheme
import com.fenmelio.appconsent.core.model.Vendor
import com.fenmelio.appconsent.core.model.api.XChangeDataShip
import com.fenmelio.appconsent.core.model.api.XChangeUserData
import com.fenmelio.appconsent.core.model.api.proto.Configuration
import com.fenmelio.appconsent.core.model.mapper.ConsentMapper
import com.fenmelio.appconsent.core.model.mapper.ConsentableMapper
import com.fenmelio.appconsent.core.model.mapper.ThemeMapper
import com.fenmelio.appconsent.core.model.mapper.VendorMapper
import com.fenmelio.appconsent.core.model.reducer.action.AcceptAll
import com.fenmelio.appconsent.core.model.reducer.action.RefuseAll
import com.fenmelio.appconsent.core.model.reducer.action.SetConsentable
import com.fenmelio.appconsent.core.model.reducer.action.SetStack
import com.fenmelio.appconsent.core.model.reducer.action.SetVendor
import com.fenmelio.appconsent.core.provider.ConfigurationProvider
import com.fenmelio.appconsent.core.provider.ConsentProvider
import com.fenmelio.appconsent.core.provider.LocationTrackerProvider
import com.fenmelio.appconsent.core.provider.ResourceProvider
import com.fenmelio.appconsent.core.provider.UserProvider
import com.fenmelio.appconsent.core.provider.XChangeProvider
import com.fenmelio.appconsent.core.repository.ConsentRepository
import com.fenmelio.appconsent.core.repository.ReducerRepository
import com.fenmelio.appconsent.core.repository.XchangeRepository
import com.fenmelio.appconsent.core.util.ContextCore
import com.fenmelio.appconsent.core.util.hasXchangePermission
import com.fenmelio.appconsent.core.util.specialFeatureGeolocationAllowed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

open class AppConsentCommon constructor(
    contextCore: ContextCore,
    internal val appKey: String,
    private val forceApplyGDPR: Boolean = false,
    internal val onReady: () -> Unit = {},
    internal val isXchange: Boolean = false,
    coreInjector: CoreInjector = CoreInjector
) {

    // Provide
    internal val mStateDao: StateDao by lazy(ProvideStateDao(coreInjector))
    internal val mConsentMapper: ConsentMapper by lazy(ProvideConsentMapper(coreInjector))
    internal val mConsentableMapper: ConsentableMapper by lazy(ProvideConsentableMapper(coreInjector))
    internal val mVendorMapper: VendorMapper by lazy(ProvideVendorMapper(coreInjector))
    internal val mThemeMapper: ThemeMapper by lazy(ProvideThemeMapper(coreInjector))
    internal val mConsentRepository: ConsentRepository by lazy(ProvideConsentRepository(coreInjector))
    internal val mReducerRepository: ReducerRepository by lazy(ProvideReducerRepository(coreInjector))
    internal val mXchangeRepository: XchangeRepository by lazy(ProvideXchangeRepository(coreInjector))
    internal val mConsentProvider: ConsentProvider by lazy(ProvideConsentProvider(coreInjector))
    internal val mUserProvider: UserProvider by lazy(ProvideUserProvider(coreInjector))
    internal val mConfigurationProvider: ConfigurationProvider by lazy(ProvideConfigurationProvider(coreInjector))
    internal val mXChangeProvider: XChangeProvider by lazy(ProvideXChangeProvider(coreInjector))
    internal val mLocationTrackerProvider: LocationTrackerProvider by lazy(ProvideLocationTrackerProvider(coreInjector))

    // Listener
    internal val mNoticeListeners = mutableListOf<AppConsentNoticeListener>()
    internal val mLocationListeners = mutableListOf<AppConsentLocationListener>()
    private val mNoticeListener = object : AppConsentNoticeListener {
        override fun onConsentGiven() {
            // After consent is given, xChange data and location sharing are resynchronized, but
            // only when xChange is enabled.
            if (isXchange) {
                syncXchangeData()
            }
        }

        override fun onError(error: AppConsentError) {}
    }
    private val mLocationListener = CommonLocationListener(this)

    private var huqCallback: () -> Unit = {}

    // Order matters: the injector is set up with the context before any lazy provider is touched,
    // since every delegate above resolves through it on first access.
    init {
        CoreInjector.init(contextCore)
        mConsentProvider.updateSubjectToGdprInCache()
        // Assign Listeners
        addNoticeListener(mNoticeListener)
        addLocationListener(mLocationListener)

        // Launch initialization
        initCore(success = { syncData() })
        // Launch the xChange sync when enabled
        if (isXchange) syncXchangeData()
    }

    // Declared after the init block, so this initializer runs only once init has finished; the
    // init block must not read or assign this property.
    private var mObservedState by StateObserver(mStateDao.getState(), this)

    companion object {
        fun versionName(): String = ResourceProvider.versionName
    }

    fun addLocationListener(listener: AppConsentLocationListener) {
        mLocationListeners.add(listener)
    }

    fun removeLocationListener(listener: AppConsentLocationListener) {
        mLocationListeners.remove(listener)
    }

    fun addNoticeListener(listener: AppConsentNoticeListener) {
        mNoticeListeners.add(listener)
    }

    fun removeNoticeListener(listener: AppConsentNoticeListener) {
        mNoticeListeners.remove(listener)
    }

    // Main methods
    fun getConsent(): Flow<Consent> = mConsentRepository.getConsent(appKey)
        .catch {
            mNoticeListeners.forEach { listener ->
                listener.onError(error = AppConsentError.LoadingError(error = it))
            }
            // Location listeners are told about the failure only when the cached state holds at
            // least one geolocation consentable.
            if (mConsentableMapper.mapFrom(mStateDao.getState()).any { it.isGeolocation }) {
                mLocationListeners.forEach { listener -> listener.onError(error = AppConsentError.LoadingError(error = it)) }
            }
            // Rethrown after notifying, so the collector still sees the original error.
            throw it
        }

    fun getConsent(
        success: (consent: Consent) -> Unit = {},
        error: (error: Throwable) -> Unit = {}
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            AppConsentCommonConsentCollector(this@AppConsentCommon, error, success).collectConsent()
        }
    }

    fun getConsentInCache(): Consent = mConsentMapper.mapFrom(mStateDao.getState())
    fun getConsentablesInCache(): List<Consentable> = mConsentableMapper.mapFrom(mStateDao.getState())

    fun getRemoteTheme(): Flow<RemoteTheme> = getConfiguration().map(mThemeMapper::mapFrom)
    fun getRemoteTheme(success: (theme: RemoteTheme) -> Unit = {}, error: (error: Throwable) -> Unit = {}) {
        CoroutineScope(Dispatchers.Default).launch {
            AppConsentCommonGetRemoteThemeCollector(this@AppConsentCommon, error, success).collectRemoteTheme()
        }
    }

    fun getVendors(): List<Vendor> = mVendorMapper.mapFrom(mStateDao.getState())

    fun setVendorStatus(id: Int, status: ConsentStatus, isLegInt: Boolean = false) =
        VendorStatusFlow(mConsentProvider.dispatch(SetVendor(isLegInt, status, id)), this).flowOn(Dispatchers.Default)

    fun setConsentableStatus(id: Int, status: ConsentStatus, isLegInt: Boolean = false) =
        ConsentableStatusFlow(mConsentProvider.dispatch(SetConsentable(isLegInt, status, id)), this).flowOn(Dispatchers.Default)

    fun setStackStatus(id: Int, status: ConsentStatus, isLegInt: Boolean = false) =
        StackStatusFlow(mConsentProvider.dispatch(SetStack(isLegInt, status, id)), this).flowOn(Dispatchers.Default)

    fun acceptAll() = AcceptAllMapFlow(mConsentProvider.dispatch(AcceptAll), this).flowOn(Dispatchers.Default)

    fun refuseAll() = RefuseAllMapFlow(mConsentProvider.dispatch(RefuseAll), this).flowOn(Dispatchers.Default)

    fun saveConsents(): Flow<Boolean> =
        mConsentRepository.saveConsents(appKey)
            .onCompletion {
                // Refresh the observed state once saving completes
                mObservedState = mStateDao.getState()
            }
            .catch { exception ->
                mNoticeListeners.forEach { it.onError(error = AppConsentError.ConsentError(error = exception)) }
                if (mConsentableMapper.mapFrom(mStateDao.getState()).any { it.isGeolocation }) {
                    mLocationListeners.forEach { it.onError(error = AppConsentError.ConsentError(error = exception)) }
                }
                throw exception
            }
            .flowOn(Dispatchers.Default)

    fun saveConsents(
        complete: (complete: Boolean) -> Unit = {},
        error: (error: Throwable) -> Unit = {}
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            SaveConsentsTask(this@AppConsentCommon, error, complete).run()
        }
    }

    fun consentGiven(): Boolean =
        !mConsentProvider.consentString.isNullOrBlank()

    fun clearConsents() = mConsentProvider.clearConsents()

    fun geolocationConsentGiven(): Boolean {
        val locations = getConsentablesInCache().filter { it.isGeolocation }
        // With no geolocation consentables at all the answer is false, not true, even though none
        // are pending.
        return if (locations.isNullOrEmpty()) false else locations.none { it.status == ConsentStatus.PENDING }
    }

    // A missing state, list or id yields false, as does any status other than allowed.
    fun consentableAllowed(id: Int): Boolean =
        mStateDao.getState()?.consents?.consentables?.firstOrNull { item ->
            item.iabId == id
        }?.status == ConsentStatus.ALLOWED.value

    fun stackAllowed(id: Int): Boolean =
        mStateDao.getState()?.consents?.stacks?.firstOrNull { item ->
            item.iabId == id
        }?.status == ConsentStatus.ALLOWED.value

    fun vendorAllowed(id: Int): Boolean =
        mStateDao.getState()?.consents?.vendors?.firstOrNull { item ->
            item.iabId == id
        }?.status == ConsentStatus.ALLOWED.value

    fun setConsentableConsents(
        consents: Map<Int, ConsentStatus>,
        success: () -> Unit = {},
        error: (Throwable) -> Unit = {}
    ) {
        // An empty map needs no work, so success is reported synchronously without starting a
        // coroutine.
        if (consents.isEmpty()) {
            success()
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            SetConsentableConsentsBlock(consents, this@AppConsentCommon, error, success).run()
        }
    }

    fun getConsentString(): String? =
        mConsentProvider.consentString

    fun getVendorConsents(): String? =
        mConsentProvider.vendorConsents

    fun getVendorLegitimateInterests(): String? =
        mConsentProvider.vendorLegitimateInterests

    fun getPurposeConsents(): String? =
        mConsentProvider.purposeConsents

    fun getPurposeLegitimateInterests(): String? =
        mConsentProvider.purposeLegitimateInterests

    fun getSpecialFeatureOptIns(): String? =
        mConsentProvider.specialFeatureOptIns

    fun checkForUpdate(
        callback: (Boolean) -> Unit,
        error: (Throwable) -> Unit = {}
    ) {
        val version = mConfigurationProvider.lastGvlVersion
        val cmpHash = mConfigurationProvider.lastCmpHash
        // Without a stored GVL version above zero and a non-empty CMP hash there is nothing to
        // compare against, so an update is reported as needed straight away and the flag is set.
        if (version > 0 && cmpHash.isNotEmpty()) {
            CoroutineScope(Dispatchers.Default).launch {
                observeConsentForUpdate(error, version, cmpHash, callback)
            }
        } else {
            callback(true)
            mConsentProvider.needToUpdate = true
        }
    }

    fun isSubjectToGDPR(): Boolean =
        mConsentProvider.isSubjectToGdpr

    fun needUserConsents(): Boolean {
        val now = ResourceProvider.getTimeInMillis()
        val expirationDate = mConsentProvider.noticeExpirationTime
        val isNoticeExpired = now > expirationDate
        val consentables = getConsentablesInCache().filter { !it.isGeolocation }
        // Geolocation consentables are excluded here because needUserLocationConsents handles
        // them; an empty list never counts as pending.
        val isPendingRefresh = consentables.isNotEmpty() && consentables.any { it.status == ConsentStatus.PENDING }
        val gdprApplies = forceApplyGDPR || isSubjectToGDPR()
        val isConsentAllowed = consentGiven()
        val isConsentExpired = mConsentProvider.needToUpdate
        // Any single trigger (expired notice, pending purpose, no stored consent string, or a
        // required update) asks for consent, but only when GDPR applies or is forced; otherwise
        // this is always false.
        return if (isNoticeExpired || isPendingRefresh || !isConsentAllowed || isConsentExpired) gdprApplies
        else false
    }

    fun getNoticeExpirationTime(): Long =
        mConsentProvider.noticeExpirationTime

    fun needUserLocationConsents(): Boolean {
        val now = ResourceProvider.getTimeInMillis()
        val expirationDate = mConsentProvider.geolocationExpirationTime
        val isGeolocationExpired = now > expirationDate
        val geolocations = getConsentablesInCache().filter { it.isGeolocation }
        val isPendingRefresh = geolocations.isNotEmpty() && geolocations.any { it.status == ConsentStatus.PENDING }
        val gdprApplies = forceApplyGDPR || isSubjectToGDPR()
        val isConsentAllowed = consentGiven()
        // Unlike needUserConsents, the update flag is not considered here; only geolocation
        // expiry, a pending geolocation item or a missing consent string trigger it, and only when
        // GDPR applies.
        return if ((isGeolocationExpired || isPendingRefresh || !isConsentAllowed) && gdprApplies) true else false
    }

    fun syncData(
        success: () -> Unit = {},
        error: (Throwable) -> Unit = {}
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            syncDataFlow(error, success)
        }
    }

    fun isSyncNeeded(): Boolean =
        mConsentProvider.isSyncNeeded

    fun getExternalIds(): Map<String, String> =
        mConsentProvider.externalIds

    fun setExternalIds(value: Map<String, String>) {
        mConsentProvider.externalIds = value
    }

    // XChange Data methods
    fun postXChangeUserData(xChangeData: XChangeUserData? = null): Flow<Boolean> {
        // Under GDPR (real or forced) nothing is sent unless the stored state grants the xChange
        // permission; the empty flow completes without emitting any value.
        if ((isSubjectToGDPR() || forceApplyGDPR) && !mStateDao.getState().hasXchangePermission()) return emptyFlow()
        val xchangeUserData = mXChangeProvider.generateXChangeData(xChangeData)
        val packages = if (mXChangeProvider.isAllowPackagesInstalled) {
            mXChangeProvider.generatePackagesInstalledList()
        } else {
            null
        }
        mXChangeProvider.xChangeData = xchangeUserData
        // The installed package list is only stored when allowed; a null list leaves the
        // previously stored value untouched.
        packages?.let { mXChangeProvider.packagesInstalled = it }

        return mXchangeRepository.postXChangeData(
            XChangeDataShip.Builder()
                .appConsentId(mUserProvider.userId)
                .data(xchangeUserData)
                .packagesInstalled(packages)
                .build()
        )
    }

    fun postXChangeUserData(
        xChangeData: XChangeUserData? = null,
        callback: (success: Boolean) -> Unit,
        error: (throwable: Throwable) -> Unit = {}
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            PostXChangeUserDataFlow(this@AppConsentCommon, xChangeData, error, callback).collectPostXChangeUserData()
        }
    }

    fun setAllowPackagesInstalled(allowPackagesInstalled: Boolean) {
        mXChangeProvider.isAllowPackagesInstalled = allowPackagesInstalled
    }

    // XChange Geolocation methods
    fun shareUserLocation(userInterval: Long = 15) {
        // The sharing interval never goes below 15
        val interval = if (userInterval < 15L) 15L else userInterval
        mLocationTrackerProvider.shareLocationInterval = interval
        if (mLocationTrackerProvider.hasLocationPermission()) {
            val state = mStateDao.getState()
            // Tracking starts when the user allowed the geolocation special feature and the
            // xChange permission, or when GDPR does not apply and is not forced.
            if ((state.specialFeatureGeolocationAllowed()
                        && state.hasXchangePermission())
                || (!isSubjectToGDPR() && !forceApplyGDPR)
            ) {
                mLocationTrackerProvider.isTrackingGeolocation = true
                mLocationTrackerProvider.startGeolocationWorker(interval)
                // Fires the callback registered by startHuq, or the no-op left by stopHuq.
                huqCallback()
            }
        } else if (!mLocationTrackerProvider.hasLocationPermission() && !isSubjectToGDPR() && !forceApplyGDPR) {
            // Without location permission, only outside GDPR does it go on to
            // requestShareUserLocation, launched on the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                requestShareUserLocation(interval)
            }
        }
    }

    fun stopSharingUserLocation() {
        mLocationTrackerProvider.stopGeolocationWorker()
    }

    // HuQ Helper Methods
    @Throws(Throwable::class)
    fun isTracking(): Boolean = mLocationTrackerProvider.isTrackingGeolocation

    fun startHuq(success: () -> Unit) {
        huqCallback = success
        val state = mStateDao.getState()
        // Same gate as shareUserLocation; the callback is stored either way so a later successful
        // shareUserLocation still invokes it.
        if (mLocationTrackerProvider.hasLocationPermission()
            && ((state.specialFeatureGeolocationAllowed()
                    && state.hasXchangePermission())
                    || (!isSubjectToGDPR() && !forceApplyGDPR))
        )
            success()
    }

    fun stopHuq() {
        huqCallback = {}
    }

    private fun initCore(success: () -> Unit = {}, error: (Throwable) -> Unit = {}) {
        CoroutineScope(Dispatchers.Default).launch {
            InitCoreFlow(this@AppConsentCommon, error, success).collectInitCore()
        }
    }

    private fun getConfiguration(): Flow<Configuration?> = flow { emit(mConfigurationProvider.helloReply?.configuration) }

    private fun syncXchangeData() {
        CoroutineScope(Dispatchers.Default).launch {
            shareUserLocation(mLocationTrackerProvider.shareLocationInterval)
            // Errors are routed to handleSyncXchangeDataError instead of escaping the coroutine; collect is
            // needed because the flow does nothing until collected.
            postXChangeUserData().catch { handleSyncXchangeDataError(it) }.collect()
        }
    }

    // A null or blank ad id is ignored, keeping the previously stored one.
    internal fun checkAdId(): Flow<Unit> =
        mUserProvider.loadAdId().map { adId ->
            if (!adId.isNullOrBlank()) mUserProvider.adId = adId
        }.flowOn(Dispatchers.Default)

    // checkers
    internal fun locationAllowed(locationConsents: List<Consentable>): Boolean =
        locationConsents.any { it.status == ConsentStatus.ALLOWED }

}
