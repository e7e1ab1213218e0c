package com.example.slk_client

import android.widget.LinearLayout
import com.example.ellaria.WebViewActivity

/**
 * Writes the same network-error text into all five rows, so none keeps a value from an earlier
 * lookup.
 */
fun WebViewActivity.showNetworkError(ipRow: LinearLayout, opRow: LinearLayout, countRow: LinearLayout, cityRow: LinearLayout, regionRow: LinearLayout) {
    setInfoRowValue(ipRow, "Ошибка сети")
    setInfoRowValue(opRow, "Ошибка сети")
    setInfoRowValue(countRow, "Ошибка сети")
    setInfoRowValue(cityRow, "Ошибка сети")
    setInfoRowValue(regionRow, "Ошибка сети")
}
