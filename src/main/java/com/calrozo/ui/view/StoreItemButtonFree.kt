/*
 * A free store card that inflates its own layout and shows a check image when active, which starts
 * invisible. setup writes the duration and condition texts and hides the check; setChecked shows
 * the check and overwrites the condition with the given text.
 */
package com.calrozo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calrozo.ui.R

class StoreItemButtonFree @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.store_card_item_free, this)
        findViewById<ImageView>(R.id.storeCardFreeChecked).visibility = View.INVISIBLE
    }

    fun setup(duration: String, condition: String) {
        setupFreeCard(duration, condition)
        // INVISIBLE rather than GONE keeps the check image's space, so the card's layout does not
        // shift between the unchecked and checked states.
        findViewById<ImageView>(R.id.storeCardFreeChecked).visibility = View.INVISIBLE
    }

    fun setChecked(activeTill: String) {
        findViewById<ImageView>(R.id.storeCardFreeChecked).visibility = View.VISIBLE
        findViewById<TextView>(R.id.storeCardFreeCondition).text = activeTill
    }

    private fun setupFreeCard(duration: String, condition: String) {
        findViewById<TextView>(R.id.storeCardFreeDuration).text = duration
        findViewById<TextView>(R.id.storeCardFreeCondition).text = condition
    }
}
