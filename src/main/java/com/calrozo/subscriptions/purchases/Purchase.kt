/*
 * Holds one purchase's product, order, token, price and dates, and turns them into a JSON object
 * for code outside this class.
 */
package com.calrozo.subscriptions.purchases

import org.json.JSONException
import org.json.JSONObject

class Purchase {
    var productId: String = ""
    var orderId: String = ""
    var purchaseToken: String = ""
    var priceCurrencyCode: String = ""
    var priceAmount: Long = 0
    var purchaseDate: Long = 0
    var expirationDate: Long = 0
        private set

    fun toJSONObject(): JSONObject {
        val result = JSONObject()
        try {
            result.put("productId", productId)
            result.put("priceAmount", priceAmount)
            result.put("priceCurrencyCode", priceCurrencyCode)
            // orderId and purchaseToken are written under the keys transactionId and
            // originalTransactionId, so readers of the JSON must use those names.
            result.put("transactionId", orderId)
            result.put("originalTransactionId", purchaseToken)
            result.put("purchaseDate", purchaseDate)
            result.put("expirationDate", expirationDate)
        } catch (ignored: JSONException) {
        }

        return result
    }
}
