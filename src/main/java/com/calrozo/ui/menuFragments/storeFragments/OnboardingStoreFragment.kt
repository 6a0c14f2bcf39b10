/*
 * Onboarding store screen that offers one subscription purchase, using the weekly or the monthly
 * SKU depending on whether the trial was used. It implements the base class's view toggles against
 * its own layout. It closes itself by popping the back stack whenever an active subscription
 * exists, checked on resume and after a successful sync. isLoadedViewShown lets the loaded view
 * come back after a loading phase hides it.
 */
package com.calrozo.ui.menuFragments.storeFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.calrozo.subscriptions.purchases.BillingConstants
import com.calrozo.ui.R
import com.calrozo.util.PreferenceUtil

class OnboardingStoreFragment : BaseStoreFragment() {
    /**
     * Becomes true the first time the loaded view is shown and is never reset, so a loading phase
     * that ends restores the loaded view.
     */
    private var isLoadedViewShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent; the returned view is attached by the fragment framework.
        return inflater.inflate(R.layout.fragment_onboarding_store, null, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)



        // The view exists here because onCreateView has already returned it.
        val v = requireView()

        val close = v.findViewById<ImageView>(R.id.storeOnboardingToolbarClose)
        close.setOnClickListener { fragmentManager?.popBackStack() }


    }

    override fun onResume() {
        super.onResume()
        PreferenceUtil.setOnboardingStoreDisplayed(context)

        // Runs after super.onResume, which has already registered listeners, started a purchase
        // sync and updated the UI.
        closeFragmentIfActiveSubscriptionExists()

    }

    private fun closeFragmentIfActiveSubscriptionExists() {
        // Closes for any subscription that activeSubscription accepts, including an expired one
        // whose verification is still pending.
        if (subscriptionsRepository.activeSubscription != null) {
            fragmentManager?.popBackStack()
        }
    }

    override fun onSubscriptionPurchased() {
        closeFragmentIfActiveSubscriptionExists()
    }

    override fun setLoadedViewVisibility(isVisible: Boolean) {
        requireView().findViewById<View>(R.id.storeOnboardingLoadedView).setVisibility(if (isVisible) View.VISIBLE else View.GONE)

        if (isVisible) {
            isLoadedViewShown = true
        }
    }

    override fun setLoadingViewVisibility(isVisible: Boolean) {
        requireView().findViewById<View>(R.id.storeOnboardingLoadingContainer).setVisibility(if (isVisible) View.VISIBLE else View.GONE)
        if (isVisible) {
            // Hiding the loaded view here leaves isLoadedViewShown set, which the later call with
            // false relies on to show it again.
            setLoadedViewVisibility(false)
        }

        //when loading view is hidden - show the loaded view again if it was shown before
        if (!isVisible && isLoadedViewShown) {
            setLoadedViewVisibility(true)
        }
    }

    override fun setErrorViewVisibility(isVisible: Boolean) {
        requireView().findViewById<View>(R.id.storeOnboardingErrorView).setVisibility(if (isVisible) View.VISIBLE else View.GONE)
    }

    override fun updateUi() {
        // Drives every choice below: if the trial is used, the monthly SKU, regular terms and
        // monthly price apply; otherwise the weekly SKU, trial terms and weekly price apply.
        val isTrialUsed = purchasesRepository.isTrialUsed()

        // Click listeners are set again on every updateUi call, and each new listener replaces the
        // previous one.
        requireView().findViewById<LinearLayout>(R.id.storeOnboardingErrorView)
                .setOnClickListener {
                    purchasesRepository.retryAfterError()
                }

        requireView().findViewById<FrameLayout>(R.id.storeOnboardingPurchaseButton).setOnClickListener {
            purchasesRepository.purchaseSubscription(
                    activity!!,
                    if (isTrialUsed) BillingConstants.SKU_ID_MONTH else BillingConstants.SKU_ID_WEEK)
        }

        requireView().findViewById<TextView>(R.id.storeOnboardingToolbarRestorePurchases)
            .setOnClickListener {

            getPurchasesRepository().restorePurchases()
        }

        val subscriptionTerms = requireView().findViewById<TextView>(R.id.storeOnboardingSubscriptionTerms)

        subscriptionTerms.setText(if (isTrialUsed)
            resources.getString(R.string.subscriptions_termsOfService_regular)
        else
            resources.getString(R.string.subscriptions_termsOfService_trial))


        val weeklySkuDetails = purchasesRepository.getSkuDetails(BillingConstants.SKU_ID_WEEK)
        val monthlySkuDetails = purchasesRepository.getSkuDetails(BillingConstants.SKU_ID_MONTH)


        val priceInfo = requireView().findViewById<TextView>(R.id.onboardingStorePurchaseCondition)

        priceInfo.text =
            (if(isTrialUsed) resources.getString(R.string.subscriptions_onboarding_store_regular,
                    getPriceString(monthlySkuDetails!!) )
            else resources.getString(R.string.subscriptions_onboarding_store_free,
                    getPriceString(weeklySkuDetails!!)))
    }
}
