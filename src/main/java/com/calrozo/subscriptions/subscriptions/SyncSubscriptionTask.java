/*
 * Posts one owned purchase as JSON to the subscriptions server on a background thread and parses
 * the reply into a Subscription with Gson. doInBackground does the HTTP exchange and records
 * either the parsed result or an error message. onPostExecute then reports success or failure to
 * the listener on the main thread, and after success getResult returns the parsed subscription.
 */
package com.calrozo.subscriptions.subscriptions;

import android.app.Application;
import android.os.AsyncTask;

import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.subscriptions.purchases.Purchase;
import com.calrozo.ui.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends an owned subscription purchase to the subscriptions server, which answers with the
 * subscription it verified. The listener hears of the result on the main thread.
 */
public class SyncSubscriptionTask extends AsyncTask<Void, Void, Boolean> {
    private static final int TASK_CODE_SYNC_SUBSCRIPTION = 1;
    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Application mApplication;
    private final Purchase mPurchase;
    private final SubscriptionsRepository.OnApiTaskCompletedListener mListener;
    /**
     * Non-null only when doInBackground returned true.
     */
    private Subscription mResult;
    private String mErrorMessage = "";

    public SyncSubscriptionTask(Application application, Purchase purchase,
                                SubscriptionsRepository.OnApiTaskCompletedListener listener) {
        mApplication = application;
        mPurchase = purchase;
        mListener = listener;
    }

    public Subscription getResult() {
        return mResult;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // The endpoint comes from a string resource, so a malformed value throws and is caught
            // below.
            URL url = new URL(mApplication.getString(R.string.pref_subscriptions_api_url));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            // The body stream is closed before getResponseCode, so the whole JSON is sent before
            // the reply is read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + SubscriptionsApiConstants.SECRET_SERVER_TOKEN);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(mPurchase.toJSONObject().toString().getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = connection.getResponseCode();
            // Any 2xx passes, since 201 / 100 is 2. A 404 gives 4 and a 302 gives 3; both fail,
            // and the error body is added to the message.
            if (responseCode / 100 != 2) {
                mErrorMessage = "Subscriptions server answered " + responseCode + ": " + readText(connection.getErrorStream());
                return false;
            }
            // An empty body makes Gson return null, handled next; malformed JSON throws into the
            // catch.
            mResult = new Gson().fromJson(readText(connection.getInputStream()), Subscription.class);
            if (mResult == null) {
                mErrorMessage = "Subscriptions server sent no subscription";
                return false;
            }
            return true;
        } catch (Exception e) {
            mErrorMessage = "Subscription sync failed: " + e;
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            mListener.onTaskSuccess(TASK_CODE_SYNC_SUBSCRIPTION);
        } else {
            MyLog.e(mErrorMessage);
            mListener.onTaskFailed(TASK_CODE_SYNC_SUBSCRIPTION, mErrorMessage);
        }
    }

    /**
     * Reads a stream fully as UTF-8 and closes it. getErrorStream may return null, which yields an
     * empty string.
     */
    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
