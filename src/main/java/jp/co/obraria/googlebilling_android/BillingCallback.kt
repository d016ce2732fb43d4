/*
 * Declares the callback contract through which billing events reach the app: product detail lists,
 * purchase outcomes (bought, pending, cancelled by the user, already owned, failed), consume
 * failures, Google Play connection state and unconsumed purchases. It holds no state, and
 * implementers must supply every method.
 */
package jp.co.obraria.googlebilling_android

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface BillingCallback {
//region 商品一覧の受け渡し
    fun getItemDetailInfo(billingResult: BillingResult, itemDetails: MutableList<ItemDetails>?)
//endregion
//region アイテムの購入
    fun buyItem(purchase: Purchase) : Boolean
    fun pendingPurchase(billingResult: BillingResult, purchase: Purchase)
    fun canceledByUser(billingResult: BillingResult, purchases: List<out Purchase>?)
    /**
     * Unlike the other purchase outcomes, this receives no BillingResult and only a nullable
     * purchase.
     */
    fun alreadyBuyItem(purchase: Purchase?)
    fun failedPurchase(billingResult: BillingResult, purchases: List<out Purchase>?)
//endregion
//region 消費完了通知
    fun failedConsumeAsync(billingResult: BillingResult, purchaseToken : String)
//endregion
//region Google play接続関係
    fun connectedService()
    fun disconnectService()
    fun failedConnect(billingResult: BillingResult)
//endregion

//region 消費されていないアイテムの処理
    fun onGetUnFinishedItem(purchaseList : MutableList<out Purchase>?)
//endregion
}
