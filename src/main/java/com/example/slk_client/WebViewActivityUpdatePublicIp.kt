/*
 * Fills five info rows with the results of a public IP lookup.
 */
package com.example.slk_client

import android.widget.LinearLayout
import com.example.ellaria.WebViewActivity

fun WebViewActivity.showPublicIpInfo(ipRow: LinearLayout, ip: String?, ispRow: LinearLayout, 
                                      isp: String?, countryRow: LinearLayout, flag: String, 
                                      country: String?, cityRow: LinearLayout, city: String,
                                      regionRow: LinearLayout, region: String) {
    // ip and isp must be non-null or this throws. country may be null only when a flag is present.
    setInfoRowValue(ipRow, ip!!)
    setInfoRowValue(ispRow, isp!!)
    setInfoRowValue(countryRow, if (flag.isNotEmpty()) "$flag $country" else country!!)
    // An empty city or region shows the placeholder "Неизвестно".
    setInfoRowValue(cityRow, city.ifEmpty { "Неизвестно" })
    setInfoRowValue(regionRow, region.ifEmpty { "Неизвестно" })
}
