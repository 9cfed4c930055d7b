/*
 * Ad stand-in for the ad service's banner view: no network; loadAd shows a plain placeholder banner.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun loadAd(adRequest: AdRequest) {
        text = "Advertisement"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
    }
}
