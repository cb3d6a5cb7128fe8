/*
 * Runs one ad load as a timed waterfall: a concurrent bidding round, then a concurrent round over
 * target-price positions, then, if neither yields a loaded ad, floor positions tried one at a
 * time. loadAd stores its arguments in fields and launches a coroutine on the main dispatcher that
 * runs executeBidding and executeTargetInsurance in order under the total timeout, then
 * runOnMainThread picks the result. Each round writes its outcome to a field (mHighestPriceAd,
 * mTargetAdInfo, mFloorAdInfo) that later steps read. bindBiddingData later uses the sorted
 * bidding results to attach win and loss prices to each bid. destroy cancels every scope and drops
 * the callbacks.
 */
package unnamed

import android.content.Context
import android.util.Pair
import com.teltalor.sdk.datasource.bean.ErrorCodeEnum
import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.loadAd.model.AdConfig
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.AdInfoData
import com.teltalor.sdk.loadAd.model.BinddingData
import com.teltalor.sdk.loadAd.model.RequestProcessData
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-load state lives in mutable fields that each loadAd call overwrites, and bindBiddingData
 * reads what the last bidding round left behind.
 */
class AdLoadController {

    private var mCodeId: String? = ""
    private var mTrackId: String? = ""
    private var mContext: Context? = null
    private var mAdConfig: AdConfig? = null
    private var mPositionType: Int? = -1
    private var mCallBackAd: ((AdInfoData) -> Unit)? = null
    private var mCallBackErrorMsg: ((AdError) -> Unit)? = null
    private var mPositionData: PositionData? = null
    private var mLoadAdUtils: AdLoadUtils2? = null
    /**
     * The defaults on these three timeouts only apply until loadAd copies the values from the
     * PositionData.
     */
    private var mTotalTime: Long = 15000L
    private var mBiddingTime: Long = 5000L
    private var mTargetTime: Long = 5000L
    private var mTargetList = mutableListOf<PositionData.PositionsData>()
    /**
     * Bidding coroutines append to this list from IO threads at the same time, hence the
     * copy-on-write list.
     */
    private var mBiddingAdPostion = CopyOnWriteArrayList<AdInfoData>()
    /**
     * Holds successful bids whose price reached their own target price; it is rebuilt after each
     * bidding round.
     */
    private var mTargeBiddingAdPostion = mutableListOf<AdInfoData>()
    /**
     * Holds every bidding result in weighted order; bindBiddingData reads it to find the second
     * price and the losers.
     */
    private var mBiddingAdSorterPostion = mutableListOf<AdInfoData>()
    private var mTargetAdPostion = CopyOnWriteArrayList<AdInfoData>()

    private var biddingScope: CoroutineScope? = null
    private var targetScope: CoroutineScope? = null
    private var requestScope: CoroutineScope? = null


    private var mHighestPriceAd: AdInfoData? = null
    private var mTargetAdInfo: AdInfoData? = null
    private var mFloorAdInfo: AdInfoData? = null

    /**
     * requestProcess gets one entry per request sent and requestProcessResult one per callback, so
     * comparing their sizes shows how many requests have not answered.
     */
    private val requestProcessResult = CopyOnWriteArrayList<RequestProcessData>()
    private val requestProcess = CopyOnWriteArrayList<RequestProcessData>()

    fun loadAd(
        codeId: String,
        trackId: String,
        context: Context,
        adConfig: AdConfig?,
        positionType: Int,
        positionData: PositionData,
        callBackErrorMsg: AdErrorCallback,
        callBackAd: AdLoadCallback
    ) {
        requestProcess.clear()
        requestProcessResult.clear()
        mCodeId = codeId
        mTrackId = trackId
        mContext = context
        mAdConfig = adConfig
        mPositionType = positionType
        mPositionData = positionData
        mCallBackErrorMsg = callBackErrorMsg
        mCallBackAd = callBackAd
        mTotalTime = positionData.totalTime
        mBiddingTime = positionData.biddingTime
        mTargetTime = positionData.targetTime

        // The error is reported only when all three lists are null or empty; any one non-empty
        // list is enough to start loading.
        if (positionData.biddingPositions.isNullOrEmpty() && positionData.targetPositions.isNullOrEmpty() && positionData.floorPositions.isNullOrEmpty()){
            callBackErrorMsg.invoke(AdError(ErrorCodeEnum.TYPE_Pision_Empty.code.toString(), ErrorCodeEnum.TYPE_Pision_Empty.content))
            return
        }else{
            mLoadAdUtils = AdLoadUtils2(context, adConfig, mPositionType ?: -1)
            // The plain Job makes this scope cancellable as a unit, which destroy relies on.
            requestScope = CoroutineScope(Dispatchers.Main + Job())
            requestScope?.launch {
                // 竞价、保价在总超时时间内执行，结束后回到主线程返回结果
                withTimeoutOrNull(mTotalTime) {
                    // Bidding must finish first because executeTargetInsurance filters its
                    // positions against the mHighestPriceAd found here.
                    executeBidding()
                    executeTargetInsurance()
                }
                // withTimeoutOrNull returns null rather than throwing when the total time runs
                // out, so selection still runs on whatever results the rounds had stored by then.
                runOnMainThread()
            }
        }

    }

    /**
     * If there are no floor positions, the error of the best bid is reported when one exists, and
     * a generic all-failed error otherwise.
     */
    private suspend fun loadFloorAndCallback() {
        val floorPositions = mPositionData?.floorPositions
        if (floorPositions.isNullOrEmpty()) {
            LogUtil.log("无兜底广告配置，竞价广告加载失败，无填充")
            mCallBackErrorMsg?.invoke(mHighestPriceAd?.adError ?: AdError(ErrorCodeEnum.TYPE_ALLPision_LOAD_ERROR.code.toString(), ErrorCodeEnum.TYPE_ALLPision_LOAD_ERROR.content))
            return
        }
        loadFloorAds()
        if (mFloorAdInfo != null) {
            LogUtil.log("最终返回兜底广告：${mFloorAdInfo?.ad}")
            mCallBackAd?.invoke(mFloorAdInfo!!)
        }else{
            LogUtil.log("所有广告加载失败，无填充")
            mCallBackErrorMsg?.invoke(AdError(ErrorCodeEnum.TYPE_ALLPision_LOAD_ERROR.code.toString(), ErrorCodeEnum.TYPE_ALLPision_LOAD_ERROR.content))
        }
    }

    /**
     * Picks the target ad when it beats the winning bid, otherwise whichever of the two exists,
     * then reports it or falls back to the floor ads.
     */
    private suspend fun runOnMainThread() = withContext(Dispatchers.Main) {
        val adInfoData = if (mTargetAdInfo!=null && mHighestPriceAd!=null){

            // executeBidding set a winning bid's targetPrice to its own price. So with a winning
            // bid at 500 and a target ad at 600, 600 > 500 selects the target ad, and at 500 or
            // less the bid wins.
            val targetPrice = mHighestPriceAd!!.ad?.loadAd?.targetPrice?:0
            if (mTargetAdInfo!!.ad!!.price > targetPrice){
                mTargetAdInfo
            }else{
                mHighestPriceAd
            }
        }else if (mTargetAdInfo!=null){
            mTargetAdInfo
        }else if(mHighestPriceAd!=null){
            mHighestPriceAd
        }else{
            null
        }
        // With this flag set, the ad is passed on without checking isLoadSuccess.
        if (adInfoData?.ad?.isDeriveGuaDanCallBackInformation == true){
            mCallBackAd?.invoke(adInfoData)
        }else{
            if (adInfoData!=null)LogUtil.log("结束广告加载任务，直接返回竞价最高价或价格高于竞价的保价广告")
            if (null != adInfoData && adInfoData.isLoadSuccess == true && adInfoData.ad != null) {
                mCallBackAd?.invoke(adInfoData)
            }else{
                // Reached when no ad was chosen or the chosen one did not load, so the floor
                // positions are the last attempt.
                loadFloorAndCallback()
            }
        }
    }

    private suspend fun executeBidding() {
        LogUtil.log("开始执行竞价逻辑，超时时间：${mBiddingTime}ms")
        mHighestPriceAd = null
        mBiddingAdSorterPostion.clear()
        // With no bidding positions, mHighestPriceAd stays null, so the target round later
        // requests every target position.
        val biddingPositions = mPositionData?.biddingPositions ?: return
        mBiddingAdPostion.clear()
        // The scope is not a child of the calling coroutine, so withTimeout cannot cancel these
        // jobs itself; the catch blocks below cancel the scope explicitly.
        biddingScope = CoroutineScope(Dispatchers.IO)
        val biddingJobs = mutableListOf<Job>()
        try {
            withTimeout(mBiddingTime) {
                biddingPositions.forEach { positionData ->
                    val job = biddingScope!!.launch {
                        if (!coroutineContext.isActive) return@launch
                        val adInfoData = requestPositionAd(positionData)
                        mBiddingAdPostion.add(adInfoData)
                        val price = adInfoData?.ad?.price ?: 0
                        val targetPrice = adInfoData?.ad?.loadAd?.targetPrice ?: 0
                        // The first bid that loads at or above its target price cancels the whole
                        // scope, stopping the sibling requests still waiting.
                        if (adInfoData?.isLoadSuccess == true && price >= targetPrice) {
                            biddingScope?.cancel()
                            PositionAdCallback.adInfoDataCallback(adInfoData)
                        }
                    }
                    biddingJobs.add(job)
                }
                // joinAll also returns once cancelled jobs finish, so an early winner ends the
                // wait without the timeout.
                biddingJobs.joinAll()
            }
        } catch (e: TimeoutCancellationException) {
            LogUtil.log("竞价逻辑超时（${mBiddingTime}ms），取消剩余竞价任务")
            biddingScope?.cancel()
        } catch (e: CancellationException) {
            LogUtil.log("竞价逻辑被主动取消${e.message}")
            // Rethrowing lets a total timeout or destroy end the outer coroutine instead of going
            // on to the target round.
            throw e
        } catch (e: Exception) {
            LogUtil.log("竞价逻辑执行异常：${e.message}")
            biddingScope?.cancel()
        }
        LogUtil.log("已收集竞价总数=${mBiddingAdPostion.size}条结果")
        // Bids are split by outcome here: failed bids keep their fields, and the two successful
        // cases below rewrite targetPrice before the sort.
        if (!mBiddingAdPostion.isNullOrEmpty()) {
            mTargeBiddingAdPostion.clear()
            mBiddingAdPostion.forEach { adInfoData ->
                if (adInfoData?.isLoadSuccess == true && (adInfoData.ad?.price ?: 0) >= (adInfoData?.ad?.loadAd?.targetPrice
                        ?: 0)
                ) {
                    mTargeBiddingAdPostion.add(adInfoData)
                    // Winners record their own price as the target, which runOnMainThread later
                    // compares with the target ad's price.
                    adInfoData.ad?.loadAd?.targetPrice = (adInfoData.ad?.price ?: 0)
                    adInfoData.isBinddingTargetPrice = true
                }else if (adInfoData?.isLoadSuccess == true && (adInfoData.ad?.price ?: 0) < (adInfoData?.ad?.loadAd?.targetPrice
                        ?: 0)){
                    LogUtil.log("竞价广告价格小于目标价格，广告位id=${adInfoData?.ad?.loadAd?.codeId}")
                    // A target of 1000 with a ratio of 0.95 becomes 950. The new value is what
                    // bindBiddingData reports for this bid as a loser, since isBinddingTargetPrice
                    // is false.
                    val targetPriceRatio = Random.nextDouble(0.9, 1.1)
                    adInfoData?.ad?.loadAd?.targetPrice = ((adInfoData?.ad?.loadAd?.targetPrice?:0)*targetPriceRatio).toInt()
                    adInfoData.isBinddingTargetPrice = false
                }
            }

            // 计算竞价广告加权排序
            val biddingSorter = mBiddingAdPostion
                .map { adInfoData ->
                    // 计算广告的竞价权重
                    val weightedPrice = (adInfoData?.ad?.price ?: 0) * (adInfoData?.ad?.loadAd?.pr ?: 10000) / 10000
                    adInfoData to weightedPrice
                }
                .sortedWith(BiddingSortComparator())
            mBiddingAdSorterPostion.clear()
            // All results are kept, including failures and below-target bids, in comparator order
            // for bindBiddingData.
            mBiddingAdSorterPostion.addAll(biddingSorter.map { it.first })
            LogUtil.log("参与竞价广告数=${mBiddingAdPostion.size}, 大于竞价目标价格广告数=${mTargeBiddingAdPostion.size}")
            // The winner is the first entry after sorting the qualifying bids by weighted price
            // with TargetBiddingComparator; with none qualifying it stays null.
            mHighestPriceAd = mTargeBiddingAdPostion
                .map { adInfoData ->
                    val weightedPrice = (adInfoData.ad?.price ?: 0) * (adInfoData.ad?.loadAd?.pr ?: 10000) / 10000
                    adInfoData to weightedPrice
                }
                .sortedWith(TargetBiddingComparator())
                .map { it.first }
                .firstOrNull()
            if (mHighestPriceAd != null) {
                LogUtil.log("竞价结束,竞价成功广告：${mHighestPriceAd?.ad}")
            }
        }else{
            LogUtil.log("竞价结束，无有效结果")
        }
    }

    private suspend fun executeTargetInsurance() {
        LogUtil.log("开始执行保价逻辑，超时时间：${mTargetTime}ms")
        mTargetAdPostion.clear()
        mTargetList.clear()
        mTargetAdInfo = null
        val targetPositions = mPositionData?.targetPositions ?: return
        // With a winning bid, only target positions priced above it are tried. For example, with
        // the bid at 500, positions at 400 and 600 leave just the 600 one, and none left means the
        // round is skipped.
        if (mHighestPriceAd != null) {
            LogUtil.log("开始执行保价逻辑，保价广告源count=：${targetPositions.size}")
            val highestPrice = mHighestPriceAd?.ad?.price ?: 0
            val list: MutableList<PositionData.PositionsData> = ArrayList()
            for (targetPosition in targetPositions) {
                if (targetPosition.targetPrice > highestPrice) list.add(targetPosition)
            }
            mTargetList.addAll(list.sortedWith(TargetListComparator()))
            LogUtil.log("开始执行保价逻辑，高于竞价保价广告源count=：${mTargetList.size}")
            if (mTargetList.isEmpty()) {
                LogUtil.log("无比竞价更高的保价广告，跳过保价逻辑")
                return
            }
        }else{
            mTargetList.addAll(targetPositions.sortedWith(TargetPositionComparator()))
            LogUtil.log("开始执行保价逻辑，保价广告源count=：${targetPositions.size}")
        }
        // A fresh IO scope again, cancelled on the first success or on timeout, the same way as
        // the bidding round.
        targetScope = CoroutineScope(Dispatchers.IO)
        val targetJobs = mutableListOf<Job>()
        try {
            withTimeout(mTargetTime) {
                mTargetList.forEach { positionData ->
                    val job = targetScope!!.launch {
                        if (!coroutineContext.isActive) return@launch
                        val adInfoData = requestPositionAd(positionData)
                        mTargetAdPostion.add(adInfoData)

                        val price = adInfoData?.ad?.price ?: 0
                        // This test is strictly greater than, while bidding accepts a price equal
                        // to the target.
                        if (adInfoData?.isLoadSuccess==true && price > (adInfoData?.ad?.loadAd?.targetPrice?:0)){
                            targetScope?.cancel()
                            PositionAdCallback.adInfoDataCallback(adInfoData)
                            mTargetAdInfo= adInfoData
                        }
                    }
                    targetJobs.add(job)
                }
                targetJobs.joinAll()
            }
        } catch (e: TimeoutCancellationException) {
            LogUtil.log("保价逻辑超时（${mTargetTime}ms），取消剩余保价任务")
            targetScope?.cancel()
        } catch (e: CancellationException) {
            LogUtil.log("保价逻辑被主动取消${e.message}")
        } catch (e: Exception) {
            LogUtil.log("保价逻辑执行异常：${e.message}")
            targetScope?.cancel()
        }
    }

    suspend fun loadFloorAds() {
        LogUtil.log("开始执行兜底广告逻辑")
        mFloorAdInfo = null
        val positionData = mPositionData ?: return
        val floorPositions = positionData.floorPositions ?: return
        // With groups of one, the floor positions load one after another in list order, and the
        // loop stops at the first success.
        val chunks =
            floorPositions.chunked(1)  // 每n个元素一组
        val floorScope = CoroutineScope(Dispatchers.IO)
        var successPosition: Pair<Boolean, AdPosition?>? = null
        // 依次处理每个分组，有一个加载成功即停止
        priceGroupLoop@ for (chunk in chunks) {
            // The check reads the caller's context, so a cancelled load stops before sending the
            // next floor request.
            if (!coroutineContext.isActive) return

            // 对当前分组的所有广告位并发请求
            val chunkJobs = chunk.map { posData ->
                floorScope.async(Dispatchers.IO) {
                    loadFloorPosition(posData)
                }
            }
            // loadFloorPosition blocks its thread, which is why each request is wrapped in async
            // on the IO dispatcher.
            val results = chunkJobs.awaitAll()
            for (result in results) {
                if (!coroutineContext.isActive) break@priceGroupLoop
                if (result.first) {
                    successPosition = result
                    break@priceGroupLoop
                }
            }
        }
        if (successPosition != null) {
            // If no position succeeds, mFloorAdInfo stays null and loadFloorAndCallback reports
            // the all-failed error.
            mFloorAdInfo = AdInfoData(successPosition.second?.adError, successPosition.first, successPosition.second)
            LogUtil.log("兜底广告加载成功，终止兜底任务")
        }
    }

    /**
     * This blocks the calling thread until one of the two callbacks fires, and returns whether the
     * load succeeded with the loaded ad or the failed position. mContext must already be set by
     * loadAd.
     */
    fun loadFloorPosition(posData: PositionData.PositionsData): Pair<Boolean, AdPosition?> {
        // Each floor request builds its own AdLoadUtils2, separate from mLoadAdUtils, and adds no
        // entries to the request tracking lists.
        val loadAdUtils = AdLoadUtils2(mContext!!, mAdConfig, mPositionType ?: -1)
        var isLoading = true
        var result: Pair<Boolean, AdPosition?> = Pair(false, null)
        loadAdUtils.loadAd(
            mTrackId ?: "",
            posData,
            PositionAdCallback(
                { adInfoData ->
                    PositionAdCallback.adInfoDataCallback(adInfoData)
                    isLoading = false
                    result = Pair(true, adInfoData.ad)
                },
                { adPos, errorData, adError, isFinish ->
                    PositionAdCallback.adErrorCallback(
                        errorData,
                        adError
                    )
                    isLoading = false
                    result = Pair(false, adPos)
                },
                mTotalTime
            )
        )
        // The thread polls every 10 ms; the total time passed to PositionAdCallback is what bounds
        // the wait from the callback side.
        while (isLoading) {
            Thread.sleep(10)
        }
        return result
    }

    /**
     * The returned list is the live copy-on-write list, so it keeps changing while requests are
     * still answering.
     */
    fun getRequestProcessResult(): List<RequestProcessData> {
        LogUtil.log("广告请求总数${requestProcess.size},广告回调总数${requestProcessResult.size}")
        return requestProcessResult
    }

    // 按竞价结果为各广告回传竞胜/竞败价格
    fun bindBiddingData(bidDInfo: AdInfoData?) {
        // Without a winner, every bid gets its own loadAd and a price: its own price if it met its
        // target, otherwise its possibly rescaled targetPrice.
        if (bidDInfo==null){
            mBiddingAdSorterPostion.forEach {  adInfoData ->
                if (adInfoData?.ad == null) return@forEach
                val targetPrice = if (adInfoData.isBinddingTargetPrice == true) adInfoData?.ad?.price else adInfoData?.ad?.loadAd?.targetPrice
                adInfoData.ad?.bindingData = BinddingData(adInfoData.ad!!.loadAd, targetPrice)
            }
            return
        }

        // Type 3 gives the winner the first sorted entry as its second price and gives every bid,
        // the winner included, the winner's loadAd and price data. Any bindingType other than 1 or
        // 3 binds nothing.
        if (bidDInfo?.ad != null&&bidDInfo.ad?.loadAd?.bindingType == 3){
            if (!DebugConfig.isEnabled){
                val secondPriceInfo = mBiddingAdSorterPostion.firstOrNull()
                val firstPriceInfo = BinddingData(bidDInfo.ad?.loadAd, bidDInfo.ad?.price)
                val secondPriceInfoData =BinddingData(secondPriceInfo?.ad?.loadAd, if (secondPriceInfo?.isBinddingTargetPrice==true) secondPriceInfo?.ad?.price else secondPriceInfo?.ad?.loadAd?.targetPrice)
                bidDInfo.ad?.bindPrices(firstPriceInfo, secondPriceInfoData)
            }
            mBiddingAdSorterPostion.forEach {  adInfoData ->
                if (adInfoData?.ad == null) return@forEach
                val targetPrice = if (adInfoData.isBinddingTargetPrice == true) bidDInfo.ad?.price else adInfoData?.ad?.loadAd?.targetPrice
                adInfoData.ad?.bindingData = BinddingData(bidDInfo.ad?.loadAd, targetPrice)
            }
        }else if (bidDInfo?.ad != null && bidDInfo.ad?.loadAd?.bindingType == 1){
            mBiddingAdSorterPostion.forEach {  adInfoData ->
                if (adInfoData?.ad == null) return@forEach
                // The winner is found by equals on AdInfoData, so bidDInfo must be one of the
                // sorted entries or no bid gets bindPrices.
                if (adInfoData == bidDInfo){
                    if (!DebugConfig.isEnabled){
                        val secondPriceInfo = mBiddingAdSorterPostion.getOrNull(1)
                        val firstPriceInfo = BinddingData(adInfoData.ad?.loadAd, adInfoData.ad?.price)
                        val secondPriceInfoData =BinddingData(secondPriceInfo?.ad?.loadAd, if (secondPriceInfo?.isBinddingTargetPrice==true) secondPriceInfo?.ad?.price else secondPriceInfo?.ad?.loadAd?.targetPrice)
                        adInfoData.ad?.bindPrices(firstPriceInfo, secondPriceInfoData)
                    }
                }else{
                    val targetPrice = if (adInfoData.isBinddingTargetPrice == true) bidDInfo.ad?.price else adInfoData?.ad?.loadAd?.targetPrice
                    adInfoData.ad?.bindingData = BinddingData(bidDInfo.ad?.loadAd, targetPrice)
                }
            }
        }
    }

    /**
     * The scopes are cancelled before being set to null, so jobs still running stop instead of
     * outliving the controller and invoking dropped callbacks.
     */
    fun destroy() {
        LogUtil.log("销毁广告加载任务")
        biddingScope?.cancel("主动销毁竞价任务")
        targetScope?.cancel("主动销毁保价任务")
        requestScope?.cancel("主动销毁总任务")

        biddingScope = null
        targetScope = null
        requestScope = null
        mLoadAdUtils = null
        mCallBackErrorMsg = null
        mCallBackAd = null
        mHighestPriceAd = null
        mTargetAdInfo = null
        mFloorAdInfo = null
        mBiddingAdPostion.clear()
        mTargetAdPostion.clear()
        requestProcess.clear()
        requestProcessResult.clear()
    }


    /**
     * This suspends until one of the two callbacks resumes it or its scope is cancelled, and it
     * throws if it is resumed twice, so the load has to report exactly once; a report after the
     * cancel is dropped. A failure resumes with isLoadSuccess false and a null ad instead of
     * throwing, so callers always get an AdInfoData.
     */
    private suspend fun requestPositionAd(data: PositionData.PositionsData) = suspendCancellableCoroutine<AdInfoData> {
        // One record is added per request sent; getRequestProcessResult compares this count with
        // the number of callbacks.
        requestProcess.add(RequestProcessData())
        mLoadAdUtils?.loadAd(mTrackId ?: "",
            data,
            PositionAdCallback(
                { adInfoData ->
                    PositionAdCallback.adInfoDataCallback(adInfoData)
                    it.resume(adInfoData)
                    // A success adds an empty record only after resuming, while a failure fills in
                    // the position details below.
                    requestProcessResult.add(RequestProcessData())
                },
                { adPos, errorData, adError, isFinish ->
                    val  adInfoData = AdInfoData().apply {
                        this.adError = adError
                        this.isLoadSuccess = false
                        this.isDelayComplete = isFinish
                        this.ad = null
                    }
                    PositionAdCallback.adErrorCallback(
                        errorData, adError
                    )
                    LogUtil.log("请求第三方 LoadAd失败，第三方广告id=[广告位id=${adPos.codeId},优先级=${adPos.priorityLevel},loadNo=${adPos.adLoadNo}]，失败信息=${adError.toString()}")
                    // The failure record stores the position, the time of the callback and the
                    // error, with processType 0.
                    requestProcessResult.add(RequestProcessData(
                        platformId = adPos.platformId,
                        codeId = adPos.codeId,
                        priorityLevel = adPos.priorityLevel,
                        positionType = adPos.ext?.sdkExt?.position_type,
                        requestTimeStamp =  System.currentTimeMillis(),
                        processType = 0,
                        isLoadSuccess = false,
                        adError = adError
                    ))
                    it.resume(adInfoData)
                },
                mTotalTime
            )

        )
    }
}
