/*
 * Shared base for store screens that turns the state of PurchasesRepository and
 * SubscriptionsRepository into loading, error or loaded views. Listeners built once in init are
 * registered in onResume and removed in onPause, so repository callbacks reach only a resumed
 * fragment, and each callback re-runs updateUiBase. Subclasses supply the view toggles and
 * updateUi. updateUi runs only when data is loaded and nothing is loading or in error.
 */
package com.calrozo.ui.menuFragments.storeFragments

import android.net.Uri

import com.android.billingclient.api.SkuDetails
import com.calrozo.GenreApplication
import com.calrozo.subscriptions.purchases.PurchasesRepository
import com.calrozo.subscriptions.subscriptions.SubscriptionsRepository
import com.calrozo.ui.menuFragments.TabBarNavigationFragment
import com.calrozo.util.AndroidUtils

/**
 * Base for store fragments.
 */
abstract class BaseStoreFragment: TabBarNavigationFragment() {
    private val subscriptionsManagerUrl = "https://play.google.com/store/account/subscriptions"
    private val mPriceDivisor = 1000000.0

    private val mOnStateChangedListener: PurchasesRepository.OnStateChangedListener
    private val mOnSubscriptionsApiTaskCompletedListener: SubscriptionsRepository.OnApiTaskCompletedListener
    /**
     * Starts true and follows the outcome of the latest subscription sync; isError treats false as
     * an error even when the purchases repository state is fine.
     */
    protected var mSubscriptionsSyncSuccess = true

    /**
     * Delegate specific ui updates to each child class
     */
    protected abstract fun updateUi()

    protected open fun setupPurchaseButtons() {

    }

    protected abstract fun setLoadedViewVisibility(isVisible: Boolean)
    protected abstract fun setLoadingViewVisibility(isVisible: Boolean)
    protected abstract fun setErrorViewVisibility(isVisible: Boolean)

    protected open fun onSubscriptionPurchased() {

    }

    protected open fun onSubscriptionPurchaseFailed() {

    }

    init {
        // Created once per fragment instance, so the same objects can be added in onResume and
        // removed in onPause.
        mOnStateChangedListener = getOnStateChangeListener()
        mOnSubscriptionsApiTaskCompletedListener = getOnSubscriptionsApiTaskCompletedListener()
    }

    override fun onResume() {
        super.onResume()

        getPurchasesRepository().addOnStateChangedListener(mOnStateChangedListener)
        getSubscriptionsRepository().setOnTaskCompletedListener(mOnSubscriptionsApiTaskCompletedListener)

        (activity?.application as GenreApplication).syncActivePurchase()


        // Draws the current state immediately instead of waiting for the next repository callback.
        updateUiBase()
    }

    override fun onPause() {
        super.onPause()

        getPurchasesRepository().removeOnStateChangedListener(mOnStateChangedListener)
        getSubscriptionsRepository().setOnTaskCompletedListener(null)
    }

    /**
     * Decides whether to display loading, error or loaded view.
     * View specific updates are delegated to child classes via updateUi() method
     */
    protected fun updateUiBase() {
        // handled ends true only when nothing is loading, the repository reports loaded, and there
        // is no error. For example, state 3 with loaded data first sets handled to true, then the
        // error check sets it back to false, so updateUi is skipped and the error view stays
        // visible.
        val state = getPurchasesRepository().getState()
        val isLoading = isLoading(state)
        var handled = false

        if (isLoading) {
            setLoadingViewVisibility(true)
        } else {
            setLoadingViewVisibility(false)
            setLoadedViewVisibility(true)
            handled = true
        }

        if (!getPurchasesRepository().isLoaded()) {
            setLoadedViewVisibility(false)
            handled = false
        } else {
            // Purchase buttons are set up whenever data is loaded, even while the loading or error
            // view is showing.
            setupPurchaseButtons()
        }


        if (isError(state)) {
            setErrorViewVisibility(true)
            handled = false
        } else {
            setErrorViewVisibility(false)
        }

        if (!handled) {
            return
        }
        // Re-asserts the final visibilities after the separate checks above have toggled them.
        setLoadedViewVisibility(true)
        setErrorViewVisibility(false)

        updateUi()
    }

    private fun getOnStateChangeListener(): PurchasesRepository.OnStateChangedListener {
        return object : PurchasesRepository.OnStateChangedListener {
            override fun onStateChanged(state: Int) {
                updateUiBase()
            }
        }
    }

    private fun getOnSubscriptionsApiTaskCompletedListener(): SubscriptionsRepository.OnApiTaskCompletedListener {
        return object : SubscriptionsRepository.OnApiTaskCompletedListener {
            override fun onTaskSuccess(taskCode: Int) {
                mSubscriptionsSyncSuccess = true
                updateUiBase()
                // The UI is refreshed before the subclass hook runs, so the hook sees
                // mSubscriptionsSyncSuccess already updated and the views redrawn.
                onSubscriptionPurchased()
            }

            override fun onTaskFailed(taskCode: Int, errorMessage: String) {
                mSubscriptionsSyncSuccess = false
                updateUiBase()
                onSubscriptionPurchaseFailed()
            }
        }
    }

    protected fun getPriceString(skuDetails: SkuDetails): String {
        return skuDetails.price
    }

    private fun isLoading(purchasesRepositoryState: Int): Boolean {
        // 1 is the purchases repository loading state
        return purchasesRepositoryState == 1 || getSubscriptionsRepository().isTaskRunning()
    }

    private fun isError(purchasesRepositoryState: Int): Boolean {
        // 3 is the purchases repository error state
        return purchasesRepositoryState == 3 || !mSubscriptionsSyncSuccess
    }

    protected fun openManageSubscriptionsPage() {
        // Opens the store's subscription management page through a view intent.
        AndroidUtils.launchViewIntent(context, Uri.parse(subscriptionsManagerUrl))
    }


}
