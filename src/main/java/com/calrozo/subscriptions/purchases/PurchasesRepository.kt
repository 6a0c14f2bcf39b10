/*
 * Wraps a BillingManager to track the no-ads in-app product and subscriptions, and notifies
 * registered listeners of billing state changes. initInstance must run first: it creates the
 * manager once and starts billing with updatesListener. Those callbacks query purchases after
 * setup, query again while more than one non-no-ads purchase comes back, and then fetch
 * subscription SKU details. The flags they set gate the ownership queries through isLoaded, and
 * lookups read the manager's purchases and skuDetails lists directly.
 */
package com.calrozo.subscriptions.purchases

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.calrozo.myutillibrary.System.MyLog

class PurchasesRepository {

    interface OnStateChangedListener {
        fun onStateChanged(state: Int)
    }


    /**
     * Until initInstance runs, any method that touches this property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mBillingManager: BillingManager
    private val mOnStateChangedListeners = ArrayList<OnStateChangedListener>()
    lateinit var mPurchaseNoAdsSkuId: String
    /**
     * Both flags are set only by the billing callbacks below, and isLoaded requires both.
     */
    var mArePurchasesLoaded = false
    var mAreSkuDetailsLoaded = false


    fun initInstance(application: Application, purchaseNoAdsSkuId: String) {
        mPurchaseNoAdsSkuId = purchaseNoAdsSkuId
        // Repeated calls only replace the SKU id; the manager is created and billing started just
        // once.
        if (!::mBillingManager.isInitialized) {
            mBillingManager = BillingManager(application)
            mBillingManager.initBilling(updatesListener)
        }
    }

    fun retryAfterError() {
        mBillingManager.initBilling(updatesListener)
    }

    fun addOnStateChangedListener(onStateChangedListener: OnStateChangedListener) {
        mOnStateChangedListeners.add(onStateChangedListener)
    }

    fun removeOnStateChangedListener(onStateChangedListener: OnStateChangedListener) {
        mOnStateChangedListeners.remove(onStateChangedListener)
    }

    fun restorePurchases() {
        mBillingManager.queryPurchases(true)
    }

    fun purchaseNoAds(activity: Activity) {
        mBillingManager.initiatePurchaseFlow(
            activity,
            mPurchaseNoAdsSkuId,
            null,
            BillingClient.SkuType.INAPP
        )
    }

    fun purchaseSubscription(activity: Activity, skuId: String) {
        // The first owned subscription found is passed as the old SKU; with none, null is passed.
        var skuIdOldSub: String? = null
        for (purchase in mBillingManager.purchases) {
            if (isSubscription(purchase)) {
                skuIdOldSub = purchase.sku
                break
            }
        }
        mBillingManager.initiatePurchaseFlow(
            activity,
            skuId,
            skuIdOldSub,
            BillingClient.SkuType.SUBS
        )
    }

    fun getState(): Int {
        return mBillingManager.state
    }

    fun isLoaded(): Boolean {
        // Needs at least one SKU detail too, so an empty details list keeps this false even after
        // onSkuDetailsUpdated.
        return (mArePurchasesLoaded && mAreSkuDetailsLoaded && mBillingManager.skuDetails.size > 0)
    }

    fun isNoAdsOwned(): Boolean {
        // Before loading, this answers false instead of reading partly filled lists.
        if (!isLoaded()) return false
        for (purchase in mBillingManager.purchases) {
            val purchaseSku = purchase.sku
            if (purchaseSku == mPurchaseNoAdsSkuId) {
                return true
            }
        }
        return false
    }

    fun getOwnedSubscriptionPurchase(): Purchase? {
        if (!isLoaded()) return null

        var purchase: Purchase? = null
        val ownedSubscription = getOwnedSubscription()
        if (ownedSubscription != null) {
            val sku = ownedSubscription.sku
            val skuDetails = getSkuDetails(sku)
            // If the owned SKU has no loaded details, this returns null even though a subscription
            // is owned; expirationDate is never filled here and stays 0.
            if (skuDetails != null) {
                purchase = Purchase()
                purchase.priceAmount = skuDetails.priceAmountMicros
                purchase.priceCurrencyCode = skuDetails.priceCurrencyCode
                purchase.productId = skuDetails.sku
                purchase.orderId = ownedSubscription.orderId
                purchase.purchaseToken = ownedSubscription.purchaseToken
                purchase.purchaseDate = ownedSubscription.purchaseTime
            }
        }
        return purchase
    }

    fun getSkuDetails(skuId: String): SkuDetails? {
        for (skuDetails in mBillingManager.skuDetails) {
            if (skuId == skuDetails.sku) {
                return skuDetails
            }
        }
        return null
    }

    fun isTrialUsed(): Boolean {
        return mBillingManager.hasSubscriptionInHistory(BillingConstants.SKU_ID_WEEK)
    }

    private fun getOwnedSubscription(): com.android.billingclient.api.Purchase? {
        for (purchase in mBillingManager.purchases) {
            if (isSubscription(purchase)) {
                return purchase
            }
        }
        return null
    }

    private fun isSubscription(purchase: com.android.billingclient.api.Purchase): Boolean {
        val sku = purchase.sku
        val skuDetails = getSkuDetails(sku)
        // A SKU missing from skuDetails gives a null type, so purchases with unknown SKUs never
        // count as subscriptions.
        return (skuDetails?.type == BillingClient.SkuType.SUBS)
    }

    /**
     * The getter builds a new listener object on each access, so initInstance and retryAfterError
     * each register a fresh one.
     */
    private val updatesListener: BillingManager.BillingUpdatesListener
        get() = object : BillingManager.BillingUpdatesListener {

            override fun onBillingClientSetupFinished() {
                MyLog.e("Billing client setup finished")
                mBillingManager.queryPurchases(true)
            }

            override fun onPurchasesUpdated(purchases: List<com.android.billingclient.api.Purchase>) {
                MyLog.e("Billing client purchases updated. Count: " + purchases.size)

                // Counts every purchase whose SKU differs from the no-ads id; for example [noAds,
                // year] gives 1, while [year, month] gives 2 and triggers another query.
                var activeSubscriptionsCount = 0
                for (purchase in purchases) {
                    val purchaseSku = purchase.sku
                    if (purchaseSku == mPurchaseNoAdsSkuId) {
                        //This is inapp purchase - don't increment active subscriptions count
                    } else {
                        activeSubscriptionsCount++
                    }
                }

                if (activeSubscriptionsCount > 1) {
                    MyLog.e("Billing client returned active subscriptions count > 1")
                    mBillingManager.queryPurchases(true)
                } else {
                    mArePurchasesLoaded = true
                    // Subscription details for the year, month and week SKUs are requested only
                    // while none are held; later purchase updates just notify listeners.
                    if (mBillingManager.skuDetails.isEmpty()) {
                        val skuList = ArrayList<String>()
                        skuList.add(BillingConstants.SKU_ID_YEAR)
                        skuList.add(BillingConstants.SKU_ID_MONTH)
                        skuList.add(BillingConstants.SKU_ID_WEEK)
                        mBillingManager.querySubscriptionSkuDetailsAsync(
                            BillingClient.SkuType.SUBS,
                            skuList
                        )
                    } else {
                        callOnStateChangedListeners()
                    }
                }
            }

            override fun onConsumeFinished(token: String, result: Int) {

            }

            override fun onStateChanged(state: Int) {
                // State 0 sends no notification; other states notify, but listeners receive the
                // manager's current state from getState, not this argument.
                if (state != 0) {
                    callOnStateChangedListeners()
                }
            }

            override fun onSkuDetailsUpdated(skuDetails: ArrayList<SkuDetails>) {
                // The passed list is unused; lookups read mBillingManager.skuDetails instead.
                mAreSkuDetailsLoaded = true
                callOnStateChangedListeners()
            }
        }


    private fun callOnStateChangedListeners() {
        for (listener in mOnStateChangedListeners) {
            // getState is read again for each listener, so every listener sees the manager's state
            // at the time of its own call.
            listener.onStateChanged(getState())
        }
    }

}
