/*
 * Keeps the user's subscription as a JSON string in private SharedPreferences and refreshes it by
 * running a SyncSubscriptionTask for a Purchase. syncSubscription starts the task on the thread
 * pool and keeps it in mCurrentTask until the task calls back. On success the task's result is
 * written through storeReceivedSubscription, and either outcome is forwarded to the single
 * listener set with setOnTaskCompletedListener. storedSubscription parses what was written, and
 * activeSubscription filters it by expiration time and verification status. mApp must be assigned
 * before any of these are used.
 */
package com.calrozo.subscriptions.subscriptions

import android.app.Application
import android.content.Context
import android.os.AsyncTask

import com.google.gson.Gson
import com.calrozo.myutillibrary.System.MyLog
import com.calrozo.subscriptions.purchases.Purchase

import java.util.Date

class SubscriptionsRepository {
    private val VERIFICATION_STATUS_VERIFIED = 1
    private val VERIFICATION_STATUS_NOT_VERIFIED = 2

    private var VERIFICATION_STATUS_PENDING = 0
    /**
     * This is lateinit, so reading preferences or starting a sync before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mApp: Application

    val SHARED_PREFERENCES_NAME = "SubscriptionsRepository_SharedPreferences"
    val PARAM_SUBSCRIPTION = "SubscriptionsRepository_SharedPreferences_Subscription"


    /**
     * Non-null from the start of syncSubscription until the task reports success or failure;
     * isTaskRunning reports exactly this.
     */
    private var mCurrentTask: SyncSubscriptionTask? = null

    private var mOnTaskCompletedListener: OnApiTaskCompletedListener? = null

    fun isTaskRunning(): Boolean {
        return mCurrentTask != null
    }

    fun setOnTaskCompletedListener(onTaskCompletedListener: OnApiTaskCompletedListener?) {
        mOnTaskCompletedListener = onTaskCompletedListener
    }

    fun syncSubscription(purchase: Purchase) {
        // Only one sync is kept at a time: a newer call cancels the task still in flight before
        // replacing it.
        if (mCurrentTask != null) {
            mCurrentTask!!.cancel(true)
        }

        // the listener reads the result from the task started below
        var subscriptionTask: SyncSubscriptionTask? = null

        val onTaskCompletedListener = object : OnApiTaskCompletedListener {
            override fun onTaskSuccess(taskCode: Int) {
                mCurrentTask = null

                // subscriptionTask is assigned before execution starts, so when this callback runs
                // it refers to the task that produced the result; a null result clears the stored
                // subscription.
                storeReceivedSubscription(subscriptionTask?.getResult())

                val listener = mOnTaskCompletedListener
                listener?.onTaskSuccess(taskCode)

            }

            override fun onTaskFailed(taskCode: Int, errorMessage: String) {
                mCurrentTask = null

                val listener = mOnTaskCompletedListener
                listener?.onTaskFailed(taskCode, errorMessage)


            }
        }

        subscriptionTask = SyncSubscriptionTask(mApp, purchase, onTaskCompletedListener)
        subscriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        mCurrentTask = subscriptionTask
    }

    fun storeReceivedSubscription(subscription: Subscription?) {
        val s = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        val editor = s.edit()
        if (subscription == null) {
            // An empty string stands for no subscription, and storedSubscription turns a blank
            // value back into null.
            editor.putString(PARAM_SUBSCRIPTION, "")
        } else {

            val gson = Gson()

            val json = gson.toJson(subscription)
            editor.putString(PARAM_SUBSCRIPTION, json)
        }
        // apply updates the in-memory preferences at once, so a following storedSubscription read
        // sees the new value while the disk write finishes in the background.
        editor.apply()

    }

    val activeSubscription: Subscription?
        get() {
            val subscription = storedSubscription
            if (subscription != null) {
                val time = Date().time
                // Expiration is compared against the current epoch milliseconds. An expired
                // subscription with pending status falls into the branch below and is still
                // returned. A not-verified one is rejected even if unexpired. A verified,
                // unexpired one is returned at the else branch.
                if (subscription.getExpirationDate() < time || subscription.getVerificationStatus() == VERIFICATION_STATUS_NOT_VERIFIED) {

                    MyLog.d("Synced subscription is present in Realm but expiration date < current date or status is not verified. Expiration: " + subscription.getExpirationDate() + ", time now: " + time +
                            ", status: " + subscription.getVerificationStatus() + ", cancellation date: " + subscription.getCancellationDate())

                    if (subscription.getVerificationStatus() == VERIFICATION_STATUS_PENDING) {
                        MyLog.d("Synced subscription verification status is PENDING, access granted")
                        //a subscription pending verification is still treated as valid
                        return subscription
                    } else {
                        MyLog.d("Synced subscription verification status is NOT PENDING, access NOT granted")
                        return null //if subscription not verified
                    }

                } else {
                    return subscription //if active
                }
            } else {
                return null // there is no current subscription
            }
        }

    val storedSubscription: Subscription?
        get() {

            val subscription: Subscription?
            var json: String? = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PARAM_SUBSCRIPTION, "")

            if (json.isNullOrBlank()){
                subscription = null;

            } else {
                val gsonParser = Gson()
                subscription = gsonParser.fromJson(json, Subscription::class.java)


            }

            return subscription
        }


    /**
     * taskCode is passed unchanged from the task to the listener registered on the repository.
     */
    interface OnApiTaskCompletedListener {
        fun onTaskSuccess(taskCode: Int)
        fun onTaskFailed(taskCode: Int, errorMessage: String)
    }


}
