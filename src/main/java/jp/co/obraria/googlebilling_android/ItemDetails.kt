/*
 * Gathers product data from either the older SkuDetails type or the newer ProductDetails type into
 * one mutable holder keyed by itemId. Each source constructor first delegates to the id-only
 * constructor and then copies fields. The source object is kept in mSkuDetail or mProductDetails,
 * and the other stays null. Any field a source does not supply keeps its default.
 */
package jp.co.obraria.googlebilling_android

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

class ItemDetails {
    var itemId: String
    var mSkuDetail: SkuDetails? = null
    var mProductDetails: ProductDetails? = null
    var originalJson: String? = null
    var mTitle: String? = null
    /**
     * Defaults to in-app; both source constructors overwrite it with the source's own type.
     */
    var type: String = BillingClient.ProductType.INAPP
    var FreeTrialPeriod: String? = null
    var description: String? = null
    var price: String? = null
    var priceCurrencyCode: String? = null
    /**
     * Micro-units: 1,990,000 means 1.99 in priceCurrencyCode. It stays 0 when no price is found.
     */
    var priceAmountMicros: Long = 0

    var originalPrice: String? = null
    var iconUrl: String? = null
    var introductoryPrice: String? = null
    var introductoryPriceAmountMicros: Long = 0
    var introductoryPriceCycles: Int = 0

    constructor(itemId: String) {
        this.itemId = itemId
    }

    constructor(skuDetails: SkuDetails) : this(skuDetails.sku) {
        mSkuDetail = skuDetails
        originalJson = skuDetails.originalJson
        mTitle = skuDetails.title
        type = skuDetails.type
        FreeTrialPeriod = skuDetails.freeTrialPeriod
        description = skuDetails.description
        price = skuDetails.price
        iconUrl = skuDetails.iconUrl
        introductoryPrice = skuDetails.introductoryPrice
        introductoryPriceAmountMicros = skuDetails.introductoryPriceAmountMicros
        introductoryPriceCycles = skuDetails.introductoryPriceCycles
        priceCurrencyCode = skuDetails.priceCurrencyCode
        priceAmountMicros = skuDetails.priceAmountMicros
    }

    /**
     * Unlike the SkuDetails path, this one leaves originalJson, iconUrl, FreeTrialPeriod and the
     * introductory fields at their defaults.
     */
    constructor(productDetails: ProductDetails) : this(productDetails.productId) {
        mProductDetails = productDetails
        mTitle = productDetails.title
        type = productDetails.productType
        description = productDetails.description

        // If the one-time offer or the subscription offer list is null, price, priceAmountMicros
        // and priceCurrencyCode stay null or 0.
        if (productDetails.productType == BillingClient.ProductType.INAPP) {
            productDetails.oneTimePurchaseOfferDetails?.let {
                price = it.formattedPrice
                priceAmountMicros = it.priceAmountMicros
                priceCurrencyCode = it.priceCurrencyCode
            }
        } else {
            // Any non-inapp type is priced from the first phase of the first subscription offer
            productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.let {
                price = it.formattedPrice
                priceAmountMicros = it.priceAmountMicros
                priceCurrencyCode = it.priceCurrencyCode
            }
        }
    }
}
