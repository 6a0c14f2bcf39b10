/*
 * Subscription store screen that overrides hooks of BaseStoreFragment. It inflates the layout and
 * toggles the loading, loaded and error views. It fills the three subscription buttons with prices
 * taken from the purchases repository's SkuDetails. updateUi wires the clicks and marks whichever
 * subscription the subscriptions repository reports as active. When nothing is active, a flag in
 * the fragment arguments can start a weekly purchase, at most once per fragment instance.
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
import com.android.billingclient.api.SkuDetails
import com.calrozo.subscriptions.purchases.BillingConstants
import com.calrozo.ui.R
import com.calrozo.ui.view.StoreItemButton
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class StoreFragment: BaseStoreFragment() {
    companion object {
        /**
         * Argument key. A true boolean under it makes updateUi start a weekly purchase by itself
         * while no subscription is active.
         */
        const val intentParamStartPurchase = "StoreFragment_intentParamStartPurchase"
    }

    /**
     * Set when the automatic purchase is launched, so later updateUi calls on this instance do not
     * launch it again.
     */
    private var mPurchaseInitiated = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated with a null parent, so root layout params are not resolved
        // against a container.
        val view = inflater.inflate(R.layout.fragment_store, null)

        val closeBtn = view.findViewById<ImageView>(R.id.storeClose)
        closeBtn.setOnClickListener {
            // Pops the top back-stack entry at once. If the fragment manager is null, the click
            // does nothing.
            fragmentManager?.popBackStackImmediate()
        }

        return view
    }

    /**
     * These three setters switch between VISIBLE and GONE, so a hidden view takes no space. They
     * use requireView, so they throw if called before onCreateView has returned a view.
     */
    override fun setLoadedViewVisibility(isVisible: Boolean) {
        val storeLoadedView = requireView().findViewById<LinearLayout>(R.id.storeLoadedView)
        storeLoadedView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setLoadingViewVisibility(isVisible: Boolean) {
        val storeLoadingContainer = requireView().findViewById<FrameLayout>(R.id.storeLoadingContainer)
        storeLoadingContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setErrorViewVisibility(isVisible: Boolean) {
        val storeErrorView = requireView().findViewById<LinearLayout>(R.id.storeErrorView)
        storeErrorView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setupPurchaseButtons() {
        // Each !! throws if the repository holds no details for that product id, so this needs
        // details for all three products to be loaded already.
        val skuWeek: SkuDetails = getPurchasesRepository().getSkuDetails(BillingConstants.SKU_ID_WEEK)!!
        val skuMonth : SkuDetails = getPurchasesRepository().getSkuDetails(BillingConstants.SKU_ID_MONTH)!!
        val skuYear : SkuDetails = getPurchasesRepository().getSkuDetails(BillingConstants.SKU_ID_YEAR)!!

        requireView().findViewById<StoreItemButton>(R.id.storePurchaseWeek).setup(getString(R.string.store_subscription_name_1week), getPriceString(skuWeek), StoreItemButton.Label.None)
        requireView().findViewById<StoreItemButton>(R.id.storePurchaseMonth).setup(getString(R.string.store_subscription_name_1month), getPriceString(skuMonth), StoreItemButton.Label.Popular)
        requireView().findViewById<StoreItemButton>(R.id.storePurchaseYear).setup(getString(R.string.store_subscription_name_1year), getPriceString(skuYear), StoreItemButton.Label.Value)
        // The weekly price is formatted into the free-trial text.
        requireView().findViewById<TextView>(R.id.storeTrialPrice).text = resources.getString(R.string.subscriptions_onboarding_store_free, getPriceString(skuWeek))
    }

    override fun updateUi() {
        val isFreeTrialAlreadyUsed = getPurchasesRepository().isTrialUsed()

        requireView().findViewById<LinearLayout>(R.id.storeErrorView).setOnClickListener {
            getPurchasesRepository().retryAfterError()
        }

        // The trial button buys the same weekly product id as the week button.
        requireView().findViewById<FrameLayout>(R.id.startTrialButton).setOnClickListener {
            getPurchasesRepository().purchaseSubscription(requireActivity(), BillingConstants.SKU_ID_WEEK)
        }
        requireView().findViewById<StoreItemButton>(R.id.storePurchaseMonth).setOnClickListener {
            getPurchasesRepository().purchaseSubscription(requireActivity(), BillingConstants.SKU_ID_MONTH)
        }
        requireView().findViewById<StoreItemButton>(R.id.storePurchaseYear).setOnClickListener {
            getPurchasesRepository().purchaseSubscription(requireActivity(), BillingConstants.SKU_ID_YEAR)
        }

        requireView().findViewById<TextView>(R.id.storeRestorePurchases).setOnClickListener {
            getPurchasesRepository().restorePurchases()
        }

        val activeSubscription = getSubscriptionsRepository().activeSubscription

        // Shown only when the trial is unused and no subscription is active. For example, an
        // unused trial with a monthly subscription active gives GONE.
        requireView().findViewById<LinearLayout>(R.id.trialLayout).setVisibility(if (!isFreeTrialAlreadyUsed && activeSubscription == null) View.VISIBLE else View.GONE)
        // The week button is hidden by default and made visible again below only when the active
        // subscription is the weekly one.
        requireView().findViewById<StoreItemButton>(R.id.storePurchaseWeek).visibility = View.GONE

        // The terms text depends only on whether the trial was used, not on the active
        // subscription.
        requireView().findViewById<TextView>(R.id.storeSubscriptionTerms).text =
                if (isFreeTrialAlreadyUsed) {
                    resources.getString(R.string.subscriptions_termsOfService_regular)
                }
                else {
                    resources.getString(R.string.subscriptions_termsOfService_trial)
        }

        // With nothing active, no button is marked and an automatic purchase may start. The return
        // skips the product checks below.
        if (activeSubscription == null) {
            startSubscriptionPurchase()
            return
        }

        // A matching product id marks that button with its expiry text and replaces its purchase
        // listener with one that opens subscription management. An unrecognised id leaves every
        // button as a purchase button.
        if (activeSubscription.productId == BillingConstants.SKU_ID_WEEK) {
            requireView().findViewById<StoreItemButton>(R.id.storePurchaseWeek).setChecked(formatExpirationDateString(activeSubscription.expirationDate))
            requireView().findViewById<StoreItemButton>(R.id.storePurchaseWeek).visibility = View.VISIBLE
            requireView().findViewById<StoreItemButton>(R.id.storePurchaseWeek).setOnClickListener {
                openManageSubscriptionsPage()
            }
        }
        else if (activeSubscription.productId == BillingConstants.SKU_ID_MONTH) {
            requireView().findViewById<StoreItemButton>(R.id.storePurchaseMonth).setChecked(formatExpirationDateString(activeSubscription.expirationDate))
            requireView().findViewById<StoreItemButton>(R.id.storePurchaseMonth).setOnClickListener {
                openManageSubscriptionsPage()
            }
        }
        else if (activeSubscription.productId == BillingConstants.SKU_ID_YEAR) {
            requireView().findViewById<StoreItemButton>(R.id.storePurchaseYear).setChecked(formatExpirationDateString(activeSubscription.expirationDate))
            requireView().findViewById<StoreItemButton>(R.id.storePurchaseYear).setOnClickListener {
                openManageSubscriptionsPage()
            }
        }
    }

    /**
     * check if a purchase was requested in the arguments
     * if yes - then - start a purchase
     */
    private fun startSubscriptionPurchase() {
        // The null check runs first because requireArguments throws when no arguments are set. A
        // missing key counts as false.
        if (arguments != null && requireArguments().getBoolean(intentParamStartPurchase, false)) {
            if (!mPurchaseInitiated) {
                mPurchaseInitiated = true
                getPurchasesRepository().purchaseSubscription(requireActivity(), BillingConstants.SKU_ID_WEEK)
            }
        }
    }

    private fun formatExpirationDateString(timeMilliseconds: Long): String {
        val expirationDate = Date(timeMilliseconds)
        // Formats the date in MEDIUM style for the default locale, then places it into the
        // activeTill string.
        val formattedDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(expirationDate)
        return getString(R.string.subscriptions_label_activeTill, formattedDate)
    }

    /**
     * Passes straight through to the base class result.
     */
    override fun onBackPressed(): Boolean {
        return super.onBackPressed()
    }
}
