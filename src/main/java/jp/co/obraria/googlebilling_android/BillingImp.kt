/*
 * Wraps the Google Play billing client so an app can connect, read product information, open the
 * purchase sheet, consume purchases and recover unfinished ones, with every outcome reported
 * through the BillingCallback it is given. A successful connection stores whether the
 * ProductDetails API is supported, and checkSkuDetail, requestItemInfo and recoveryPurchase read
 * that stored result to choose between the ProductDetails calls and the older SkuDetails and
 * string-type calls. Purchase results come back through onPurchasesUpdated, and consume results
 * come back through onConsumeResponse, because the class itself is the listener for both.
 * Consumption is limited by two fields: isAcknowledge stops it after the first success, and
 * consumeRetry stops it after five failures. Both stay set until refreshAcknowledgePurchase resets
 * them, and closeConnect clears only isAcknowledge.
 */
package jp.co.obraria.googlebilling_android

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * The instance registers itself with the client as both listeners. Purchase updates from any
 * launched sheet therefore arrive in onPurchasesUpdated, and each consume answer arrives in
 * onConsumeResponse, where it is forwarded to mBillingCallback.
 */
class BillingImp (activity: Context, billingCallback: BillingCallback) : PurchasesUpdatedListener,
    ConsumeResponseListener {

    val logTag = "GoogleBilling_Android"

    /**
     * Kept so that refreshAcknowledgePurchase can build a replacement client from the same
     * context.
     */
    private val mActivity: Context

    /**
     * A var because refreshAcknowledgePurchase swaps in a new client once this one is CLOSED.
     */
    private var billingClient: BillingClient

    var mBillingCallback: BillingCallback

    /**
     * Holds the first purchase of the latest update that reported OK with a list, or
     * ITEM_ALREADY_OWNED with a list.
     */
    private lateinit var mPurchase: Purchase
    /**
     * Set in every successful setup callback in this class. Being lateinit, it must be set before
     * checkSkuDetail, recoveryPurchase or callQueryItemDetailsAsync read it, so those methods need
     * a successful connection in this instance first.
     */
    private lateinit var isFeatureSupportedProductDetail : BillingResult
    /**
     * Replaced by a fresh list at the start of each requestItemInfo. Only the ProductDetails path
     * fills it.
     */
    private lateinit var itemDetails: MutableList<ItemDetails>

    /**
     * Counts consume answers that were not OK. At 5, consumePurchase stops calling consumeAsync
     * and failedConsumeAsync is reported.
     */
    var consumeRetry = 0
    /**
     * Becomes true on the first OK consume answer. While it is true, consumePurchase does nothing
     * until refreshAcknowledgePurchase or closeConnect clears it.
     */
    private var isAcknowledge = false
    private val mLogs : Logs

    init {
        mActivity = activity
        // Pending purchases are enabled for one-time products, which is what lets a PENDING state
        // reach onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
                            .setListener(this)
                            .enablePendingPurchases(
                                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                            )
                            .build()
        mBillingCallback = billingCallback

        consumeRetry = 0
        isAcknowledge = false
        mLogs = Logs()
    }

    /**
     * If the client is already ready, this reports connectedService at once. Otherwise the result
     * arrives later through the listener below, as connectedService, failedConnect or
     * disconnectService.
     */
    fun startConnect() {

        mLogs.logDebug("startConnect.")

        if (!isConncet()) {

            billingClient.startConnection(object : BillingClientStateListener{

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    mLogs.logDebug("succes Connect.message : " + billingResult.debugMessage)
                    mLogs.logDebug("succes Connect.resCode : " + billingResult.responseCode)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                        // APIの使用可否確認
                        isFeatureSupportedProductDetail = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)

                        // connectedService is called only after the feature result is stored, so
                        // the callback can start a query right away.
                        mBillingCallback.connectedService()
                    } else {
                        mBillingCallback.failedConnect(billingResult)
                    }
                }

                // The loss is only reported and no reconnect is attempted. isReady turns false, so
                // the next checkSkuDetail, recoveryPurchase or requestItemInfo starts a new
                // connection.
                override fun onBillingServiceDisconnected() {
                    mLogs.logWarn("connect disconnected.")
                    mBillingCallback.disconnectService()
                }

            })
        } else {
            // The stored feature result from the earlier setup is reused, not checked again.
            mBillingCallback.connectedService()
        }
    }

    /**
     * Only purchases[0] is looked at, even if the list holds several purchases. An OK result with
     * a null list, or with a first purchase that is neither PURCHASED nor PENDING, produces no
     * callback.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        mLogs.logDebug("onPurchasesUpdated# resCode ${billingResult.responseCode}")
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    mLogs.logDebug("onPurchaseUpteded() debugMessage is ${billingResult.debugMessage}")
                    mPurchase = purchases[0]
                    if (mPurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        mLogs.logInfo("onPurchaseUpteded() purchase is purchased.")
                        mBillingCallback.buyItem(mPurchase)
                    } else if (mPurchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        mLogs.logInfo("onPurchaseUpteded() purchase is pending")
                        mBillingCallback.pendingPurchase(billingResult, mPurchase)
                    }
                }
            }
            // The already-owned case reports the first purchase when a list is given, and null
            // otherwise, so the callback must accept null.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                mLogs.logWarn("onPurchaseUpdated()# item is already owned.")
                if (purchases != null) {
                    mLogs.logDebug("onPurchaseUpteded()# debugMessage is ${billingResult.debugMessage}")
                    mPurchase = purchases[0]
                    mBillingCallback.alreadyBuyItem(mPurchase)
                } else {
                    mLogs.logDebug("onPurchaseUpteded()# purchases are null")
                    mBillingCallback.alreadyBuyItem(null)
                }
            }
            else -> {
                mLogs.logWarn("onPurchaseUpdated()# parchase is failed.")
                mLogs.logDebug("onPurchaseUpdated()# debugMessage is ${billingResult.debugMessage}")
                // The mutable list is copied into a read-only List, or stays null, before it is
                // handed to the callback.
                var purchaseList : List<Purchase>? = null
                if (purchases != null) {
                    purchaseList = purchases.toList()
                }

                // A user cancel is told apart from every other failing code, which goes to
                // failedPurchase.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.i(logTag, "Canceled by user.")
                    mBillingCallback.canceledByUser(billingResult, purchaseList)
                } else {
                    mBillingCallback.failedPurchase(billingResult, purchaseList)
                }
            }
        }
    }

    /**
     * This is the entry point for buying one product, and isSubscript chooses SUBS or INAPP. When
     * the client is not ready, it only starts the connection and returns without buying, so the
     * caller has to call again after connectedService.
     */
    fun checkSkuDetail(activity: Activity, skuId: String, isSubscript: Boolean = false) {

        if (!isConncet()) {
            startConnect()
            return
        }

        // OK means ProductDetails is available. FEATURE_NOT_SUPPORTED falls back to SkuDetails.
        when (isFeatureSupportedProductDetail.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                reqQueryProductDetails(activity, skuId, isSubscript)
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                reqQeurySkuDetails(activity, skuId, isSubscript)
            }
            else -> {
                // Any other stored feature code is logged only, and no callback is made.
                Log.e(logTag, "isFeatureSupported is illegal responce! ${isFeatureSupportedProductDetail.responseCode}")
            }
        }
    }

    /**
     * ProductDetailsで商品情報を取得して購入シートを呼び出す
     */
    private fun reqQueryProductDetails(activity: Activity, productId: String, isSubscript: Boolean) {
        // The same flag that sets the query type decides below whether an offer token is attached.
        val listType = if (isSubscript) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        val productList = listOf (
            QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(listType).build()
        )

        val params = QueryProductDetailsParams.newBuilder().also { it.setProductList(productList) }

        // The answer arrives asynchronously. The activity is captured so that the sheet can be
        // opened from inside the callback.
        billingClient.queryProductDetailsAsync(params.build()) { result, productDetails ->

            Log.i(logTag, "reqQueryProductDetails is ${result.debugMessage}")
            Log.i(logTag, "reqQueryProductDetails resCode is ${result.responseCode}")

            when(result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    Log.d(logTag, "productDetails is ${productDetails.size}")
                    // Only the first detail is used. An OK answer with an empty list opens no
                    // sheet and reports nothing.
                    if (productDetails.size > 0) {
                        val productDetail = productDetails[0]
                        val productId = productDetail.productId
                        val productType = productDetail.productType
                        val subsOfferDetails = productDetail.subscriptionOfferDetails
                        val oneTimeOfferDetails = productDetail.oneTimePurchaseOfferDetails
                        Log.d(
                            logTag,
                            "productDetails id: ${productId} , type: ${productType} , offer: ${subsOfferDetails} , ${oneTimeOfferDetails}"
                        )
                        // The outcome of the sheet opened here is not returned to this callback.
                        // It comes back through onPurchasesUpdated.
                        val billingFlowParams =
                            BillingFlowParams.newBuilder().also {
                                val productDetailsParamsList = mutableListOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder().also {
                                        it.setProductDetails(productDetail)
                                        if (isSubscript) {
                                            // 一個目のofferToken固定
                                            val offerDetails =
                                                productDetail.subscriptionOfferDetails?.get(0)
                                            // A subscription with no offers is launched without a
                                            // token. One-time products never get a token.
                                            if (offerDetails != null) {
                                                it.setOfferToken(offerDetails.offerToken)
                                            }
                                        }
                                    }.build()
                                )
                                it.setProductDetailsParamsList(productDetailsParamsList)
                            }
                        // 購入シートの呼び出し
                        billingClient.launchBillingFlow(activity, billingFlowParams.build())
                    }
                }
                // A non-OK result is reported as a failed purchase, as on the SkuDetails path.
                else -> {
                    mBillingCallback.failedPurchase(result, null)
                }
            }
        }
    }

    /**
     * ProductDetails非対応時はSkuDetailsで商品情報を取得して購入シートを呼び出す
     */
    private fun reqQeurySkuDetails(activity: Activity, skuId: String, isSubscript: Boolean) {

        // The fallback query asks for this single id, with the type chosen below.
        val idList = ArrayList<String>()
        idList.add(skuId)
        val paramsBuilder = SkuDetailsParams.newBuilder()
        if (isSubscript) {
            paramsBuilder.setSkusList(idList).setType(BillingClient.SkuType.SUBS)
        } else {
            paramsBuilder.setSkusList(idList).setType(BillingClient.SkuType.INAPP)
        }

        // querySkuDetailsAsync呼び出し → SkuDetailsResponseListener.onSkuDetailsResponse に進む
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), object : SkuDetailsResponseListener{
            override fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {

                Log.i(logTag, "querySkuDetailsAsync is ${result.debugMessage}")
                Log.i(logTag, "querySkuDetailsAsync resCode is ${result.responseCode}")

                // An OK answer with a null list takes the failure branch. An OK answer with an
                // empty list opens nothing and reports nothing.
                if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    Log.d(logTag, "SkuDetailsList is ${skuDetailsList.size}")
                    if (skuDetailsList.size > 0) {
                        // As on the ProductDetails path, only the first entry is bought.
                        val skuDetails = skuDetailsList[0]

                        // 購入処理
                        val billingFlowParams =
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                        // 購入シートの呼び出し
                        billingClient.launchBillingFlow(activity, billingFlowParams)
                    }
                } else {
                    Log.w(logTag, "SkuDetailsList is null.")
                    mBillingCallback.failedPurchase(result, null)
                }
            }
        })
    }

    /**
     * consumeAsync is called only while no consume has succeeded and fewer than five have failed.
     * Otherwise the call is silently skipped, and the result of a real call arrives in
     * onConsumeResponse.
     */
    fun consumePurchase(purchaseToken: String) {
        Log.d(logTag, "consumePurchase start")
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        if (!isAcknowledge && consumeRetry < 5) {
            billingClient.consumeAsync(consumeParams, this)
        }
    }

    /**
     * Each non-OK answer raises consumeRetry and, below five, tries again at once with the same
     * token. For example, four failures leave the count at 4 and trigger a fifth attempt. If that
     * attempt also fails, the count reaches 5 and failedConsumeAsync is reported. If it succeeds
     * instead, isAcknowledge is set and the count stays at 4.
     */
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        val resCode = billingResult.responseCode
        mLogs.logDebug("onConsumeResponse :debugMessage ${billingResult.debugMessage}")
        mLogs.logDebug("onConsumeResponse :resCode ${resCode}")
        mLogs.logDebug("onConsumeResponse : purchaseToke ${purchaseToken}")
        when (resCode) {
            BillingClient.BillingResponseCode.OK -> {
                isAcknowledge = true
            }
            else -> {
                consumeRetry++
                mLogs.logDebug("onConsumeResponse retryCount $consumeRetry")
                if (consumeRetry >= 5) {
                    mLogs.logWarn("")
                    mBillingCallback.failedConsumeAsync(billingResult, purchaseToken)
                    return
                }
                // The retry goes through consumePurchase, so the same two guards apply again, and
                // there is no delay between attempts.
                consumePurchase(purchaseToken)
            }
        }
    }

    /**
     * skuType is passed as the product type of the purchase query. When the client is not ready,
     * this connects and then calls itself again, and the second call takes the connected branch.
     */
    fun recoveryPurchase(skuType: String) {
        val isConnected = isConncet()
        if(!isConnected) {
            mLogs.logDebug("recoveryPurchase : connection is not ready")
            billingClient.startConnection(object : BillingClientStateListener {

                // A setup answer that is not OK produces no callback, so onGetUnFinishedItem is
                // not called in that case.
                override fun onBillingSetupFinished(result: BillingResult) {

                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        mLogs.logDebug("recoveryPurchase : connection is ready")
                        mLogs.logDebug("recoveryPurchase : exec query purchase")

                        // APIの使用可否確認
                        isFeatureSupportedProductDetail = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)

                        // The feature result is stored first, so the recursive call can pick the
                        // right query branch.
                        recoveryPurchase(skuType)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    mLogs.logDebug("recoveryPurchase : failed to connect")
                    // A disconnect during this connect is reported as an empty list, the same as a
                    // failed query.
                    mBillingCallback.onGetUnFinishedItem(ArrayList())
                }
            })
        } else {
            mLogs.logDebug("recoveryPurchase : exec query purchase")
            when (isFeatureSupportedProductDetail.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    mLogs.logDebug("recoveryPurchase : over v5")
                    // With ProductDetails support, the query takes a QueryPurchasesParams. Without
                    // it, the query below takes the type string directly.
                    val params = QueryPurchasesParams.newBuilder()
                    params.setProductType(skuType)

                    billingClient.queryPurchasesAsync(params.build()) { result, purchaseList ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            // On OK, the list from the client is passed on as it is, even when it
                            // is empty.
                            mBillingCallback.onGetUnFinishedItem(purchaseList)
                        } else {
                            mLogs.logDebug("recoveryPurchase : result is not OK. ${result.debugMessage}")
                            mBillingCallback.onGetUnFinishedItem(ArrayList<Purchase>())
                        }
                    }
                }
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    mLogs.logDebug("recoveryPurchase : under v5")
                    billingClient.queryPurchasesAsync(skuType) { result, purchaseList ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            mBillingCallback.onGetUnFinishedItem(purchaseList)
                        } else {
                            mLogs.logDebug("recoveryPurchase : result is not OK. ${result.debugMessage}")
                            mBillingCallback.onGetUnFinishedItem(ArrayList<Purchase>())
                        }
                    }
                }
                else -> {
                    // As in checkSkuDetail, an unexpected feature code is only logged, and the
                    // caller gets no callback.
                    Log.e(logTag, "isFeatureSupported is illegal responce! ${isFeatureSupportedProductDetail.responseCode}")
                }
            }
        }
    }

    /**
     * Readiness is the client's isReady. Each method checks it before deciding whether to connect
     * first.
     */
    fun isConncet() :Boolean {
        return billingClient.isReady
    }

    /**
     * isAcknowledge is cleared, but consumeRetry is not, so a token that reached five failures
     * stays blocked until refreshAcknowledgePurchase.
     */
    fun closeConnect() {
        billingClient?.endConnection()

        isAcknowledge = false
    }

    fun isAcknowledgePurchase() : Boolean {
        return isAcknowledge
    }

    /**
     * This resets both consumption guards so that a new token can be consumed with a fresh count
     * of five attempts, and replaces a client that closeConnect has ended.
     */
    fun refreshAcknowledgePurchase() {
        isAcknowledge = false
        consumeRetry = 0

        // Only a CLOSED client is replaced. The new one also uses this instance as its purchase
        // listener, so updates keep arriving in onPurchasesUpdated.
        if (billingClient.connectionState == BillingClient.ConnectionState.CLOSED) {
            billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build()
        }
    }

    /**
     * itemDetails is emptied before any connect. On a fresh connection, the query runs only after
     * an OK setup; a failed setup or a disconnect produces no callback.
     */
    fun requestItemInfo(skuIdList: List<String>, isSubscript: Boolean) {
        mLogs.logDebug("requestItemInfo() skuIdList is $skuIdList isSubscript $isSubscript")

        itemDetails = arrayListOf()
        if (!isConncet()) {
            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingServiceDisconnected() {

                }

                override fun onBillingSetupFinished(result: BillingResult) {

                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // APIの使用可否確認
                        isFeatureSupportedProductDetail = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)

                        callQueryItemDetailsAsync(skuIdList, isSubscript)
                    }
                }
            })
        } else {
            callQueryItemDetailsAsync(skuIdList, isSubscript)
        }
    }

    private fun callQueryItemDetailsAsync(skuIdList: List<String>, isSubscript: Boolean) {

        // The branch depends on the feature result stored at setup. The ProductDetails branch
        // sends one query per id, and the SkuDetails branch sends one query for all ids.
        when (isFeatureSupportedProductDetail.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // ProductDetails対応
                // This request's own list: late answers of an earlier request stay out of a later one's.
                val itemDetails = itemDetails
                val listType =
                    if (isSubscript) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
                // The product type is the same for every id in the list.
                for (skuId in skuIdList) {
                    val productList = listOf(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(skuId)
                            .setProductType(listType).build()
                    )


                    val params = QueryProductDetailsParams.newBuilder().also {
                        it.setProductList(
                            productList
                        )
                    }

                    // Each id gets its own query, and all results go into this request's itemDetails
                    // list. For three ids answering one detail each, the list grows 1, 2, 3, and
                    // the callback fires only on the third answer. If any id returns no details,
                    // the count never reaches skuIdList.size and no success callback is made. A
                    // duplicated id is queried and counted twice.
                    billingClient.queryProductDetailsAsync(params.build()) { result, productDetails ->

                        Log.i(logTag, "callQueryItemDetailsAsync is ${result.debugMessage}")
                        Log.i(logTag, "callQueryItemDetailsAsync resCode is ${result.responseCode}")

                        when (result.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                Log.d(logTag, "productDetails is ${productDetails.size}")
                                if (productDetails.size > 0) {
                                    itemDetails.addAll(convertItemDetailFromProductDetail(productDetails))
                                }


                                // 全部取得したタイミングで返す
                                if (itemDetails.size == skuIdList.size) {
                                    Log.d(logTag, "productDetails.size is skuIdList.size")
                                    mBillingCallback.getItemDetailInfo(result, itemDetails)
                                }
                            }
                            else -> {
                                mLogs.logDebug("requestSkuInfo() ${result.debugMessage}")
                                mLogs.logWarn("requestSkuInfo() SkuDetailsList is null.")
                                // A failing id reports null right away. This can happen once for
                                // each failing id, while answers for the other ids are still added
                                // to the list.
                                mBillingCallback.getItemDetailInfo(result, null)
                            }

                        }
                    }
                }
            }
            // The fallback path answers once per request, with however many details come back. It
            // does not compare the count with skuIdList.
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                // ProductDetails非対応
                val paramsBuilder = SkuDetailsParams.newBuilder()
                paramsBuilder.setSkusList(skuIdList)
                if (isSubscript) {
                    paramsBuilder.setType(BillingClient.SkuType.SUBS)
                } else {
                    paramsBuilder.setType(BillingClient.SkuType.INAPP)
                }

                // querySkuDetailsAsync呼び出し → SkuDetailsResponseListener.onSkuDetailsResponse に進む
                billingClient.querySkuDetailsAsync(paramsBuilder.build(), object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetailsList: MutableList<SkuDetails>?
                    ) {

                        // This local list shadows the field, so the field stays empty on this
                        // path. An OK answer with a null list reports an empty list.
                        var itemDetails: ArrayList<ItemDetails> = arrayListOf()
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                itemDetails = convertItemDetailFromSkuDetail(skuDetailsList)
                            }

                            mBillingCallback.getItemDetailInfo(billingResult, itemDetails)
                        } else {
                            mLogs.logDebug("requestSkuInfo() ${billingResult.debugMessage}")
                            mLogs.logWarn("requestSkuInfo() SkuDetailsList is null.")

                            mBillingCallback.getItemDetailInfo(billingResult, null)
                        }
                    }
                })
            }

            else -> {
                Log.e(logTag, "isFeatureSupported is illegal responce! ${isFeatureSupportedProductDetail.responseCode}")
            }
        }
    }

    /**
     * Each SkuDetails becomes one ItemDetails, in the same order. An empty input gives back a new
     * empty list.
     */
    private fun convertItemDetailFromSkuDetail(skuDetails: List<SkuDetails>) : ArrayList<ItemDetails> {
        var itemDetailList = ArrayList<ItemDetails>()
        if (skuDetails.size == 0) {
            return itemDetailList
        }
        for (skuDetail in skuDetails) {
            itemDetailList.add(ItemDetails(skuDetail))
        }

        return itemDetailList
    }

    /**
     * Each ProductDetails becomes one ItemDetails, in the same order. An empty input gives back a
     * new empty list.
     */
    private fun convertItemDetailFromProductDetail(skuDetails: List<ProductDetails>) : ArrayList<ItemDetails> {
        var itemDetailList = ArrayList<ItemDetails>()
        if (skuDetails.size == 0) {
            return itemDetailList
        }
        for (skuDetail in skuDetails) {
            itemDetailList.add(ItemDetails(skuDetail))
        }

        return itemDetailList
    }

    /**
     * Writes selected SkuDetails fields, including its raw JSON, to the debug log.
     */
    private fun printSkuDetail(skuDetails: SkuDetails) {
        Log.d(logTag, "skuDetails description ${skuDetails.description}")
        Log.d(logTag, "skuDetails freeTrialPeriod ${skuDetails.freeTrialPeriod}")
        Log.d(logTag, "skuDetails iconUrl ${skuDetails.iconUrl}")
        Log.d(logTag, "skuDetails introductoryPrice ${skuDetails.introductoryPrice}")
        Log.d(logTag, "skuDetails introductoryPriceAmountMicros ${skuDetails.introductoryPriceAmountMicros}")
        Log.d(logTag, "skuDetails originalJson ${skuDetails.originalJson}")
    }

    /**
     * Writes each Purchase field, including the token and signature, to the debug log. Reading
     * skus[0] requires the purchase to list at least one product id.
     */
    private fun printPurchase(purchase: Purchase) {
        Log.d(logTag, "purchase accountIdentifiers ${purchase.accountIdentifiers}")
        Log.d(logTag, "purchase developerPayload ${purchase.developerPayload}")
        Log.d(logTag, "purchase isAcknowledged ${purchase.isAcknowledged}")
        Log.d(logTag, "purchase isAutoRenewing ${purchase.isAutoRenewing}")
        Log.d(logTag, "purchase orderId ${purchase.orderId}")
        Log.d(logTag, "purchase packageName ${purchase.packageName}")
        Log.d(logTag, "purchase originalJson ${purchase.originalJson}")
        Log.d(logTag, "purchase purchaseState ${purchase.purchaseState}")
        Log.d(logTag, "purchase purchaseTime ${purchase.purchaseTime}")
        Log.d(logTag, "purchase purchaseToken ${purchase.purchaseToken}")
        Log.d(logTag, "purchase signature ${purchase.signature}")
        Log.d(logTag, "purchase sku ${purchase.skus[0].toString()}")
    }
}
