/*
 * Puts the same network-error text into all five public-IP info rows, overwriting any values
 * showPublicIpInfo set earlier.
 */
package com.example.slk_client

import android.widget.LinearLayout
import com.example.ellaria.WebViewActivity

fun WebViewActivity.showNetworkError(ipRow: LinearLayout, ispRow: LinearLayout, countryRow: LinearLayout, cityRow: LinearLayout, regionRow: LinearLayout) {
    setInfoRowValue(ipRow, "Ошибка сети")
    setInfoRowValue(ispRow, "Ошибка сети")
    setInfoRowValue(countryRow, "Ошибка сети")
    setInfoRowValue(cityRow, "Ошибка сети")
    setInfoRowValue(regionRow, "Ошибка сети")
}
