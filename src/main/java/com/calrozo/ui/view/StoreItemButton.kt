/*
 * A store card view that inflates its own layout and shows the duration, either a price or an
 * active-until text, and at most one badge. setup fills the card and puts it in the price state;
 * setChecked swaps the price for the given text. Calling setup again after setChecked returns the
 * card to the price state.
 */
package com.calrozo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.calrozo.ui.R

class StoreItemButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.store_card_item, this)
    }

    /**
     * Sets the unchecked state: the price is shown and the condition text is hidden, which undoes
     * any earlier setChecked.
     */
    fun setup(duration: String, price: String, label: Label) {
        setupCard(duration, price, label)
        findViewById<TextView>(R.id.storeCardPrice).visibility = View.VISIBLE
        findViewById<TextView>(R.id.storeCardCondition).visibility = View.GONE
    }

    /**
     * Only the condition text and the two visibilities change, while the duration, price text and
     * badge keep what the last setup set.
     */
    fun setChecked(activeTill: String) {
        findViewById<TextView>(R.id.storeCardCondition).text = activeTill
        findViewById<TextView>(R.id.storeCardPrice).visibility = View.GONE
        findViewById<TextView>(R.id.storeCardCondition).visibility = View.VISIBLE
    }

    private fun setupCard(duration: String, price: String,
                              label: Label) {
        findViewById<TextView>(R.id.storeCardDuration).text = duration
        findViewById<TextView>(R.id.storeCardPrice).text = price

        // only one can be active
        findViewById<FrameLayout>(R.id.storeCardPopular).visibility = GONE
        findViewById<FrameLayout>(R.id.storeCardValue).visibility = GONE

        // Label.None matches neither branch, so both badges stay hidden after the resets above.
        if (label is Label.Value) {
            findViewById<FrameLayout>(R.id.storeCardValue).visibility = VISIBLE
        }
        else if (label is Label.Popular) {
            findViewById<FrameLayout>(R.id.storeCardPopular).visibility = VISIBLE
        }

    }

    sealed class Label {
        object None : Label()
        object Value : Label()
        object Popular : Label()
    }
}
