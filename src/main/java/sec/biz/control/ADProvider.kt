/*
 * Picks, preloads, caches and shows interstitial and native ads for four placements, using an ad
 * configuration that comes from a remote fetch, from local storage, or from built-in defaults. The
 * adConfigs setter sorts each placement's sources by rank and drops disabled ones. getAdsByAdType
 * then hands out a fresh copy of that ordered list, which the preload functions and the two
 * provider classes use as a waterfall, moving to the next source on failure or when a timer fires.
 * adCheck gates shows and preloads with a random percentage and with show and click counters kept
 * in SecureDB, both across all placements and per placement. Loaded interstitials and native ads
 * are kept in maps keyed by unit ID; the providers look there first, load from the network
 * otherwise, and put late results back into those maps once interrupted or released.
 */
package sec.biz.control

import android.content.Context
import android.text.TextUtils
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import sec.biz.SecApp
import sec.biz.data.SecureDB
import sec.util.L

/**
 * Process-wide singleton, so the caches and config are shared by every screen that preloads or
 * shows ads.
 */
object ADProvider {
    /**
     * The setter rewrites each placement's ad_sources in place on the incoming object before
     * storing it: sort by rank ascending, then keep only sources with ON set. For example, ranks 2
     * (on), 1 (off) and 0 (on) become the list 0, 2. A null value is stored as is, which empties
     * every placement.
     */
    var adConfigs: ADS? = null
        set(value) {
            value?.apply {
                content?.sc_disconnect_ads?.let {
                    it.ad_sources = it.ad_sources?.sortedBy { ad -> ad.rank }?.filter { ad -> ad.ON }
                }
                content?.sc_loading_ads?.let {
                    it.ad_sources = it.ad_sources?.sortedBy { ad -> ad.rank }?.filter { ad -> ad.ON }
                }
                content?.sc_connect_ads?.let {
                    it.ad_sources = it.ad_sources?.sortedBy { ad -> ad.rank }?.filter { ad -> ad.ON }
                }
                content?.sc_result_ads?.let {
                    it.ad_sources = it.ad_sources?.sortedBy { ad -> ad.rank }?.filter { ad -> ad.ON }
                }
            }
            field = value
        }
    /**
     * Milliseconds, so 60,000 ms (one minute): how long a preload waits on one source before it
     * also starts the next.
     */
    var REQUEST_TIME_OUT = 1000L * 60
    /**
     * Native ads that are loaded but not yet shown, keyed by unit ID. launch removes an entry once
     * it is bound, so a cached native ad is shown from here at most once.
     */
    private var nativeADCaches = ConcurrentHashMap<String, NativeCache>()
    /**
     * One InterstitialAd object per unit ID, created lazily by getInsertAdByID. Because preloads
     * and providers reuse the same object, they see the same isLoading and isLoaded state. Entries
     * are created before loading, so their presence alone does not mean an ad is ready.
     */
    private val insADCaches = HashMap<String, InterstitialAd>()

    /**
     * Pairs a loaded native ad with the unit ID used as its cache key and the click settings of
     * the source it came from.
     */
    data class NativeCache(var ad: UnifiedNativeAd, var id: String, var setting: ADSetting?)
    /**
     * target is a percentage: random is drawn from 0 to 99 and passes when below target. So 15
     * passes about 15 of 100 calls, 0 never passes, and 100 or more always passes.
     */
    fun randomShow(target: Int): Boolean {
        val random = (0..99).random()
        L.AD("[AD]randomShow target:${target} random:${random}")
        return random < target
    }

    /**
     * Assigns through the adConfigs setter, so the fetched config gets the same sort and filter as
     * any other.
     */
    fun updateConfig() {
        CoreResourceProvider.getADConfig({
            adConfigs = it
            L.AD("AD Config update ->\n ${adConfigs}")
        }, {
            L.AD("AD Config update failed")
        })
    }

    /**
     * A stored JSON string that is empty or fails to parse falls back to a built-in config with
     * one enabled source per placement.
     */
    fun initLocalData() {
        val data = try {
            if (!TextUtils.isEmpty(DataStore.ad_config)) {
                Gson().fromJson(DataStore.ad_config, ADS::class.java)
            } else null
        } catch (e: Exception) {
            null
        }
        if (data != null) {
            L.AD("Use AD CONFIG CACHE -> $data")
            adConfigs = data
        } else {
            adConfigs = ADS(
                15, 50, ADCONTENT(
                    ADDetail(
                        listOf(
                            AD(
                                "YOUR_AD_UNIT_ID_1",
                                true,
                                0,
                                "",
                                1,
                                "",
                                ADSetting()
                            )
                        ), 3, 10
                    ),
                    ADDetail(
                        listOf(
                            AD(
                                "YOUR_AD_UNIT_ID_2",
                                true,
                                0,
                                "",
                                1,
                                "",
                                ADSetting()
                            )
                        ), 3, 10
                    ),
                    ADDetail(
                        listOf(
                            AD(
                                "YOUR_AD_UNIT_ID_3",
                                true,
                                0,
                                "",
                                1,
                                "",
                                ADSetting()
                            )
                        ), 3, 10
                    ),
                    ADDetail(
                        listOf(
                            AD(
                                "YOUR_AD_UNIT_ID_4",
                                true,
                                0,
                                "",
                                0,
                                "",
                                ADSetting()
                            )
                        ), 6, 20
                    )
                )
            )
        }
    }

    /**
     * The initialization callback is empty, so callers do not wait for the SDK to finish starting
     * before loading ads.
     */
    fun load(context: Context) {
        MobileAds.initialize(context) {
        }
    }

    // ad types: 1 loading, 2 connect, 3 disconnect, 4 result page
    fun getAdsByAdType(adType: Int): LinkedList<AD> {
        // A new list on every call, so callers can removeFirst from it as a retry queue without
        // changing the config. A null config or an adType outside 1 to 4 gives an empty list.
        val adSource = LinkedList<AD>()
        adConfigs?.apply {
            when (adType) {
                1 -> {
                    content?.sc_loading_ads?.ad_sources?.let {
                        adSource.addAll(it)
                    }
                }
                2 -> {
                    content?.sc_connect_ads?.ad_sources?.let {
                        adSource.addAll(it)
                    }
                }
                3 -> {
                    content?.sc_disconnect_ads?.ad_sources?.let {
                        adSource.addAll(it)
                    }
                }
                4 -> {
                    content?.sc_result_ads?.ad_sources?.let {
                        adSource.addAll(it)
                    }
                }
            }
        }
        return adSource
    }

    /**
     * The first call for an ID creates the ad with the application context and stores it. Every
     * later call returns that same object, so its listener and load state carry over between
     * callers.
     */
    fun getInsertAdByID(ID: String): InterstitialAd {
        if (insADCaches[ID] == null) {
            val ad = InterstitialAd(Core.app)
            ad.adUnitId = ID
            insADCaches[ID] = ad
        }
        return insADCaches[ID]!!
    }

    /**
     * adCheck runs with logging off. It also rolls the random percentage, so a preload can be
     * skipped even when limits allow it. Type 4 preloads native ads; the others preload
     * interstitials, with the label used only in logs.
     */
    fun preLoad(adType: Int) {
        if (!adCheck(adType, false)) {
            L.AD("AD Limit preload shutdown")
            return
        }
        val adSources = getAdsByAdType(adType)
        when (adType) {
            4 -> {
                preLoadNativeAd(adSources)
            }
            else -> {
                preloadInsertAD(
                    adSources,
                    adType,
                    when (adType) {
                        1 -> "AD_TYPE_SPLASH"
                        2 -> "AD_TYPE_CONN"
                        else -> "AD_TYPE_DISCONN"
                    }
                )
            }
        }
    }

    /**
     * Native waterfall over list, which is shared across the recursive calls. If the head source
     * already has a cached ad, the whole chain stops there rather than moving on.
     */
    fun preLoadNativeAd(list: LinkedList<AD>) {
        if (!list.isEmpty()) {
            val model = list.removeFirst()
            L.AD("[AD]Preload AD  NativeAD:${model.ID}")
            if (nativeADCaches[model.ID] != null) {
                L.AD("[AD]Preload AD  NativeAD:${model.ID} HAS CACHE")
                return
            }
            val observable = Observable.just(1).delay(REQUEST_TIME_OUT, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            // When the timer fires it recurses with the same list, so the next source starts
            // loading while this one may still finish later.
            val disp = observable.subscribe({
                preLoadNativeAd(list)
            })
            AdLoader.Builder(Core.app, model.ID)
                .forUnifiedNativeAd { ad: UnifiedNativeAd ->
                    postADEvent(4, 22)
                    disp?.dispose()
                    L.AD("[AD]Preload AD  NativeAD:${model.ID} Success")
                    // A success for an ID that is already cached replaces the earlier entry.
                    nativeADCaches[model.ID] = NativeCache(ad, model.ID, model.moreSettings)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Once the fallback timer has fired, it has already moved to the next source.
                        val timedOut = disp.isDisposed
                        disp?.dispose()
                        L.AD("[AD]Preload AD  NativeAD:${model.ID} Failed")
                        if (!timedOut) preLoadNativeAd(list)
                    }
                }).build().apply {
                    postADEvent(4, 11)
                    loadAd(AdRequest.Builder().build())
                }
        } else {
            L.AD("[AD]Preload AD Empty")
        }
    }

    /**
     * Checks run in this order: the placement has sources, the random roll against
     * adConfigs.random, global totals (counter kind 0 for shows, 1 for clicks) against
     * allCanShowTimes and allCanClickTimes, then per-placement counts against showtime and
     * clicktime. For example, with showtime 3 and 3 recorded shows, 3 < 3 fails and the placement
     * is blocked.
     */
    fun adCheck(type: Int, output: Boolean = true): Boolean {
        if (getAdsByAdType(type).isEmpty()) {
            if (output)
                L.AD("[AD]Ad empty!")

            return false
        }
        val limit = adConfigs?.random ?: 100
        if (!randomShow(limit)) {
            if (output)
                L.AD("[AD]AD Disable !!")
            return false
        }
        // 0: show counter, 1: click counter
        val all = SecureDB.counterDB.countAll(0)
        val clickAll = SecureDB.counterDB.countAll(1)
        if (output)
            L.AD("[AD]Count SHOW ALL ${all}! ,CLICK ALL ${clickAll}")

        if (all < (adConfigs?.allCanShowTimes ?: 999) && clickAll < (adConfigs?.allCanClickTimes
                ?: 999)
        ) {
            if (adConfigs != null) {
                // A placement with no counter record counts as zero shows and zero clicks.
                val showCount = SecureDB.counterDB.queryByType(type, 0)?.count ?: 0
                val clickCount =
                    SecureDB.counterDB.queryByType(type, 1)?.count ?: 0

                when (type) {
                    1 -> {
                        return if (showCount < adConfigs!!.content!!.sc_loading_ads!!.showtime && clickCount < adConfigs!!.content!!.sc_loading_ads!!.clicktime)
                            true
                        else {
                            if (output)
                                L.AD("[AD]trigger limit ad_loading!")
                            false
                        }
                    }
                    2 -> {
                        if (output)
                            L.AD("[AD]AD_TYPE_CONN SHOW  ${showCount}! ,CLICK ${clickCount}")
                        return if (showCount < adConfigs!!.content!!.sc_connect_ads!!.showtime && clickCount < adConfigs!!.content!!.sc_connect_ads!!.clicktime)
                            true
                        else {
                            if (output)
                                L.AD("[AD]trigger limit ad_connect!")
                            false
                        }
                    }
                    3 -> {
                        return if (showCount < adConfigs!!.content!!.sc_disconnect_ads!!.showtime && clickCount < adConfigs!!.content!!.sc_disconnect_ads!!.clicktime)
                            true
                        else {
                            if (output)
                                L.AD("[AD]trigger limit ad_disconnect!")
                            false
                        }
                    }
                    4 -> {
                        return if (showCount < adConfigs!!.content!!.sc_result_ads!!.showtime && clickCount < adConfigs!!.content!!.sc_result_ads!!.clicktime)
                            true
                        else {
                            if (output)
                                L.AD("[AD]trigger limit ad_results_page!")
                            false
                        }
                    }
                }
            }
            // Reached for a type other than 1 to 4, which passes once the global limits pass.
            return true
        } else {
            if (output)
                L.AD("[AD]trigger limit all!")
            return false
        }
    }

    // actions: 11 request, 22 loaded, 33 show chance, 44 shown;
    // result page: 55/66 after connect, 77/88 after disconnect
    fun postADEvent(type: Int, action: Int) {
        // Turns a placement and action code into an analytics event name. A type outside 1 to 4
        // returns before anything is logged.
        val eventName = when (type) {
            1 -> when (action) {
                11 -> "sc_loading_ads_request"
                22 -> "sc_loading_ads_request_success"
                33 -> "sc_loading_ads_show_chance"
                44 -> "sc_loading_ads_show_success"
                else -> ""
            }
            2 -> when (action) {
                11 -> "sc_connect_ads_request"
                22 -> "sc_connect_ads_request_success"
                33 -> "sc_connect_ads_show_chance"
                44 -> "sc_connect_ads_show_success"
                else -> ""
            }
            3 -> when (action) {
                11 -> "sc_disconnect_ads_request"
                22 -> "sc_disconnect_ads_request_success"
                33 -> "sc_disconnect_ads_show_chance"
                44 -> "sc_disconnect_ads_show_success"
                else -> ""
            }
            4 -> when (action) {
                11 -> "sc_result_ads_request"
                22 -> "sc_result_ads_request_success"
                77 -> "sc_disconnect_result_ads_show_chance"
                88 -> "sc_disconnect_result_ads_show_success"
                55 -> "sc_connect_result_ads_show_chance"
                66 -> "sc_connect_result_ads_show_success"
                else -> ""
            }
            else -> return
        }
        L.e("EVENT", eventName)
        // Logged with no extra parameters.
        FirebaseAnalytics.getInstance(Core.app).logEvent(eventName, null)
    }

    /**
     * Interstitial waterfall over queue. It stops at the first source whose shared ad object is
     * already loading or loaded, leaving that load to whoever started it.
     */
    fun preloadInsertAD(queue: LinkedList<AD>, type: Int, label: String) {
        if (!queue.isEmpty()) {
            val model = queue.removeFirst()
            val ad = getInsertAdByID(model.ID)
            if (ad.isLoading || ad.isLoaded) {
                L.AD("[AD]Preload AD failed insertAD:${ad.adUnitId} $label is already load!")
                return
            }
            L.AD("[AD]Preload AD  insertAD:${ad.adUnitId} $label")
            // 60 seconds delay than load next one!
            val observable = Observable.just(1).delay(REQUEST_TIME_OUT, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            // Declared before subscribing so both the timer lambda and the listener below can
            // dispose it.
            var disposs: Disposable? = null
            // When the timeout fires while the ad is still loading, the listener is swapped for
            // one that only logs, unless a show attempt has taken the ad over. A late result then
            // no longer advances this chain, and the next source is started in parallel.
            disposs = observable.subscribe({
                if (ad.isLoading) {
                    // A provider that has attached itself to this ad keeps its own listener, so
                    // its show attempt still gets the result.
                    if (ad.adListener !is InterstialProvider) ad.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            postADEvent(type, 22)
                            L.AD("[AD]Preload AD  insertAD:${ad.adUnitId} $label Success!")
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            L.AD("[AD]Preload AD  insertAD:${ad.adUnitId} $label Failed!")
                        }
                    }
                    preloadInsertAD(queue, type, label)
                }
            })
            // Set before loadAd so the load result reaches this listener. Success ends the chain;
            // failure cancels the timer and moves on to the next source right away.
            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    postADEvent(type, 22)
                    L.AD("[AD]Preload AD  insertAD:${ad.adUnitId} $label Success!")
                    disposs?.dispose()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    L.AD("[AD]Preload AD  insertAD:${ad.adUnitId} $label Failed!")
                    disposs?.dispose()
                    preloadInsertAD(queue, type, label)
                }
            }
            postADEvent(type, 11)
            ad.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Counts one result-page (type 4) show for the per-placement and global limits.
     */
    fun countShowAD() {
        Counter.showPlus(4)
    }

    /**
     * canShow is called once an ad is ready to display. onADLimit is called when adCheck fails or
     * every retry has failed, and onADTimeOut when the wait exceeds the provider's timeout.
     */
    interface ADProvideListener<T> {
        fun canShow(provider: T)
        fun onAdClose()
        fun onADLimit()
        fun onADTimeOut()
    }


    /**
     * Runs one interstitial show attempt for a placement. The caller calls launch, calls show from
     * canShow, and calls interrupt when giving up, so that an ad still loading ends up in
     * insADCaches.
     */
    class InterstialProvider(
        private var adType: Int,
        private var timeout: Long,
        private var listener: ADProvideListener<ADProvider.InterstialProvider>
    ) : AdListener() {
        private var currentAD: InterstitialAd? = null
        private var isInterrupt = false
        private var disposs: Disposable? = null
        /**
         * Copied from the config at construction, then used up by loadAdByType.
         */
        private var retryADID = LinkedList<AD>()
        /**
         * Allows one extra full pass over the sources after the first pass has failed.
         */
        private var retryCount = 1

        init {
            retryADID.addAll(getAdsByAdType(adType))
        }

        /**
         * The show-chance event is posted before the limit check, so it counts attempts that end
         * up blocked as well.
         */
        fun launch() {
            postADEvent(adType, 33)
            if (!adCheck(adType)) {
                listener.onADLimit()
                return
            }
            // first already loaded ad of this type in the cache
            val cache = if (insADCaches.size != 0) {
                getAdsByAdType(adType).firstOrNull {
                    insADCaches[it.ID] != null && insADCaches[it.ID]!!.isLoaded
                }?.let { insADCaches[it.ID] }
            } else null
            currentAD = cache
            if (currentAD != null) {
                currentAD!!.adListener = this
                L.AD("[AD]Show by ad cache adtype:$adType ID: ${currentAD!!.adUnitId}")
                listener.canShow(this)
            } else if (!isInterrupt) {
                // The head source is only peeked here. If a preload is already loading it, the
                // provider attaches as listener and waits instead of sending a second request.
                currentAD = getInsertAdByID(retryADID.first.ID)
                currentAD!!.adListener = this
                L.AD("[AD]No cache ad load from net:$adType")
                if (!currentAD!!.isLoading) {
                    loadAdByType(adType)
                } else {
                    L.AD("[AD] wait for loading adType:$adType -> ${currentAD!!.adUnitId}")
                }
                // If nothing loads within timeout, the current ad is switched to loadToCache so
                // that a late load still lands in the cache, and then onADTimeOut is called.
                val observable =
                    Observable.just(1).delay(timeout, TimeUnit.MILLISECONDS).subscribeOn(
                        Schedulers.io()
                    ).observeOn(AndroidSchedulers.mainThread())
                disposs = observable.subscribe({
                    L.AD("[AD] TIME OUT :$adType")
                    currentAD?.apply {
                        loadToCache()
                    }
                    listener.onADTimeOut()
                })
            }
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            L.AD("[AD]current onAdLoaded success ${currentAD?.adUnitId} ")
            postADEvent(adType, 22)
            // Interrupted providers, or callbacks for an ad that no longer reports loaded, do not
            // call canShow. Disposing the timer keeps onADTimeOut from firing after canShow.
            if (!isInterrupt && currentAD!!.isLoaded) {
                disposs?.dispose()
                listener.canShow(this)
            }
        }

        /**
         * The old ad's listener is cleared first so its late callbacks stop reaching this
         * provider. An already loaded ad calls onAdLoaded directly with no new request. type is
         * used only in the log; events use adType.
         */
        fun loadAdByType(type: Int) {
            if (retryADID.isEmpty()) {
                L.AD("[AD]current load ad Empty ")
                return
            }
            currentAD!!.adListener = null
            val ad = retryADID.removeFirst()
            currentAD = getInsertAdByID(ad.ID)
            L.AD("[AD]current load ad adtype:$type isPreLoad->false ADID->${currentAD!!.adUnitId} rank->${ad.rank} ")
            currentAD!!.adListener = this
            if (currentAD!!.isLoading)
                L.AD("[AD] in loading")
            else {
                if (currentAD!!.isLoaded) {
                    L.AD("[AD] use preload cache")
                    onAdLoaded()
                } else {
                    postADEvent(adType, 11)
                    currentAD!!.loadAd(AdRequest.Builder().build())
                }
            }
        }

        /**
         * Detaches from the shared ad object so a later reuse of it does not call back into this
         * provider.
         */
        override fun onAdClosed() {
            super.onAdClosed()
            currentAD!!.adListener = null
            listener.onAdClose()
        }

        override fun onAdClicked() {
            Counter.clickPlus(adType)
        }

        /**
         * Returns false when nothing is loaded or the app is in the background. The show counter
         * goes up before showing, and adCheck reads that counter.
         */
        fun show(): Boolean {
            if (currentAD != null && currentAD!!.isLoaded) {
                if (SecApp.isAppInBackground())
                    return false
                addShowTime()
                currentAD?.show()
                postADEvent(adType, 44)
                return true
            }
            return false
        }

        fun addShowTime() {
            Counter.showPlus(adType)
        }

        /**
         * With sources A and B: A fails, so B loads; B fails, so the list is refilled and
         * retryCount drops to 0, so A loads; A fails, so B loads; B fails, so the provider
         * interrupts and reports onADLimit. That is four requests in total.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            super.onAdFailedToLoad(adError)
            if (retryADID.isNotEmpty()) {
                L.AD("[AD]Ad load failed and retry")
                loadAdByType(adType)
            } else {
                if (retryCount > 0) {
                    L.AD("[AD]Ad load failed and retry NEW turn!")
                    retryCount--
                    retryADID.clear()
                    retryADID.addAll(getAdsByAdType(adType))
                    loadAdByType(adType)
                    return
                }
                if (!isInterrupt) {
                    L.AD("[AD]Ad load failed and post next schedule")
                    currentAD?.adListener = null
                    interrupt(false)
                    listener.onADLimit()
                }
            }
        }

        /**
         * Replaces the listener so a later successful load stores this ad under its unit ID and no
         * longer calls the provider.
         */
        fun InterstitialAd.loadToCache() {
            val insertAd = this
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    insADCaches[insertAd.adUnitId] = insertAd
                }
            }
        }

        /**
         * A loading ad gets loadToCache and a loaded one goes into the cache right away, so either
         * can serve the next launch of any provider.
         */
        fun interrupt(withCache: Boolean = true) {
            L.AD("[AD] interrupt")
            isInterrupt = true
            disposs?.dispose()
            currentAD?.apply {
                if (isLoading)
                    loadToCache()
                else if (isLoaded)
                    insADCaches[adUnitId] = this

            }
            disposs = null
        }
    }

    /**
     * Native counterpart for the result page: it walks the placement's sources one by one and
     * binds the first ad that loads into the given view through viewBind.
     */
    class NativeADProvider(var viewBind: (UnifiedNativeAdView, UnifiedNativeAd) -> Unit) :
        AdListener(), UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        var adView: UnifiedNativeAdView? = null
        private var adID: String? = null
        private var currentLoadAD: AdLoader? = null
        private var retryADID = LinkedList<AD>()
        private var isIntercept = false
        private var adSetting: ADSetting? = null

        init {
            retryADID.addAll(getAdsByAdType(4))
        }

        /**
         * When adCheck fails it returns without calling anything back. setView runs before an ad
         * is available. A cached ad is bound, counted as shown, and removed from the cache.
         */
        fun launch(parents: UnifiedNativeAdView, setView: (adView: UnifiedNativeAdView) -> Unit) {
            if (!adCheck(4))
                return
            adView = parents
            setView(parents)
            // first cached native ad of the result page
            val cache = if (nativeADCaches.size != 0) {
                getAdsByAdType(4).firstOrNull {
                    nativeADCaches[it.ID] != null
                }?.let { nativeADCaches[it.ID] }
            } else null
            if (cache == null)
                loadFromNet()
            else {
                L.e("EVENT", "result_pre_ads_show")
                FirebaseAnalytics.getInstance(Core.app).logEvent("result_pre_ads_show", null)
                L.AD("[AD]Native AD use cache! -> ${cache.id}")
                parents.setNativeAd(cache.ad)
                cache.setting?.let {
                    settingClickEnable(it, parents)
                }
                viewBind(parents, cache.ad)
                countShowAD()
                nativeADCaches.remove(cache.id)
            }
        }

        /**
         * Copies each ADSetting flag onto whether the matching asset view (media, icon, headline,
         * body, call to action) responds to clicks.
         */
        fun settingClickEnable(it: ADSetting, adv: UnifiedNativeAdView) {
            adv.mediaView.isClickable = it.img_enable
            adv.iconView.isClickable = it.icon_enable
            adv.headlineView.isClickable = it.title_enable
            adv.bodyView.isClickable = it.desc_enable
            adv.callToActionView.isClickable = it.cta_enable
        }

        /**
         * When the queue is empty, buildLoader returns null and no request is sent, which ends the
         * retry chain driven by onAdFailedToLoad.
         */
        private fun loadFromNet() {
            currentLoadAD = buildLoader()
            currentLoadAD?.loadAd(AdRequest.Builder().build())
            postADEvent(4, 11)
        }

        /**
         * Records adID and adSetting for the source being loaded so the load callback can tag the
         * ad with them. This object serves as both the native-ad and the ad listener.
         */
        private fun buildLoader(): AdLoader? {
            return if (retryADID.isEmpty()) null else {
                val ad = retryADID.removeFirst()
                adSetting = ad.moreSettings
                adID = ad.ID
                L.AD("[AD]Native AD loading now! ->>>>>>> ${adID}")
                AdLoader.Builder(Core.app, adID!!)
                    .forUnifiedNativeAd(this)
                    .withAdListener(this)
                    .build()
            }
        }

        /**
         * Moves straight to the next source. Unlike preLoadNativeAd, there is no timer here, so a
         * source that never answers holds up the chain.
         */
        override fun onAdFailedToLoad(p0: LoadAdError) {
            L.AD("[AD] Native failed")
            loadFromNet()
        }

        override fun onAdClicked() {
            Counter.clickPlus(4)
        }

        /**
         * After release, isIntercept sends any ad that still arrives into the cache instead of
         * into the destroyed view.
         */
        fun release() {
            isIntercept = true
            adView?.destroy()
            adView = null
        }

        /**
         * When released, the ad is cached under the ID of the source that was loading, so the next
         * launch can use it. Otherwise it is bound into adView and counted as a shown result-page
         * ad.
         */
        override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
            postADEvent(4, 22)
            if (isIntercept) {
                adID?.apply { nativeADCaches[adID!!] = NativeCache(ad, adID!!, adSetting) }
                return
            }
            adView?.apply {


                setNativeAd(ad)
                adSetting?.let {
                    settingClickEnable(it, this)
                }
                viewBind(this@apply, ad)
                countShowAD()
            }
        }
    }
}
