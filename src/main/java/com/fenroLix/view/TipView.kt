/*
 * Compound view that shows a tip as a currency amount and lets the user raise or lower it by a
 * fixed step with two buttons. Each click changes totalTip, tells the listener registered through
 * onTipChanged, then rewrites the amount text through updateView. The caller may set a starting
 * tip with initTip, which can also lock the buttons, and may swap the currency format or step
 * size. setCurrency and setStepAmount do not redraw, so updateView or initTip must run after them
 * for the text to follow.
 */
package com.fenroLix.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction

import java.text.NumberFormat

class TipView: FrameLayout {
    /**
     * Amount added or removed per click; setStepAmount changes it only for later clicks.
     */
    private var stepAmount: Float = 1.0f
    private lateinit var defaultFormat: NumberFormat
    private var totalTip = 0f
    private var listener: ((Float) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initView()
        // defaultFormat is set after initView, which works because initView only registers click
        // handlers and never formats, so this lateinit field is assigned before any click can read
        // it.
        defaultFormat= NumberFormat.getCurrencyInstance(resources.configuration.locale)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
        defaultFormat= NumberFormat.getCurrencyInstance(resources.configuration.locale)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
        defaultFormat= NumberFormat.getCurrencyInstance(resources.configuration.locale)
    }

    fun onTipChanged(action: ((Float) -> Unit)) {
        listener = action
    }

    private fun initView() {
        // Inflated with no parent and then added, so the tip layout becomes the child of this
        // frame.
        val tipLayout: View = (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_tip_view, null)
        addView(tipLayout)
        val lessTip = tipLayout.findViewById(com.libercab.alsa.customer.R.id.buttonLessTip) as ImageButton
        val moreTip = tipLayout.findViewById(com.libercab.alsa.customer.R.id.buttonMoreTip) as ImageButton

        lessTip.setOnClickListener {
            subtractAmountToTotalTip()
            updateView()
        }
        moreTip.setOnClickListener {
            addAmountToTotalTip()
            updateView()
        }

    }

    /**
     * A tip of zero or below leaves the total and the buttons' clickable and focusable state
     * untouched and only redraws the current total.
     */
    fun initTip(tip: Float, setEditableValues: Boolean) {
        if (tip > 0){
            totalTip = tip
            findViewById<ImageButton>(R.id.buttonMoreTip).isClickable = setEditableValues
            findViewById<ImageButton>(R.id.buttonMoreTip).isFocusable = setEditableValues
            findViewById<ImageButton>(R.id.buttonLessTip).isClickable = setEditableValues
            findViewById<ImageButton>(R.id.buttonLessTip).isFocusable = setEditableValues
        }
        updateView()
    }

    fun updateView() {
        val format= defaultFormat.format(totalTip)
        val tipAmountText = this.findViewById(R.id.tipAmountText) as TextView
        tipAmountText.text = format
    }
    private fun addAmountToTotalTip() {
        totalTip += stepAmount
        // The listener fires only from button clicks, before the text is redrawn; initTip never
        // calls it.
        listener?.invoke(totalTip)
    }
    private fun subtractAmountToTotalTip() {
        // Keeps the total from going below zero: with a step of 1.0 and a total of 0.5 the check
        // fails, the total stays 0.5, and the listener is still called with 0.5.
        if (totalTip >= stepAmount) {
            totalTip -= stepAmount
        }
        listener?.invoke(totalTip)
    }
    fun getTipAmount(): Float {
        return totalTip
    }

    fun setCurrency(isoCurrencyCode: String) {
         defaultFormat = UtilsFunction.getCurrencyFormat(isoCurrencyCode, true)
    }

    fun setStepAmount(amount: Float) {
        stepAmount = amount
    }

}
