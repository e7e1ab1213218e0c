/*
 * Shows a measured delay in a TextView, with a negative delay meaning the measurement failed.
 */
package com.example.ellaria

import android.graphics.Color
import android.widget.TextView
import java.util.Locale

fun showMeasurementResult(isPingMode: Boolean, isHysteria: Boolean, delay: Long, tv: TextView) {
    // In ping mode with isHysteria set, a failure shows a green label. Otherwise a delay of 120
    // shows "120ms" in white.
    if (isPingMode && isHysteria && delay < 0) {
        tv.text = "ЗАЩИТА"
        tv.setTextColor(Color.parseColor("#00E676"))
    } else {
        tv.text = if (delay < 0) "Блок" else String.format(Locale.getDefault(), "%dms", delay)
        tv.setTextColor(if (delay < 0) Color.RED else Color.WHITE)
    }
}
