package com.example.slk_client

import android.widget.LinearLayout
import com.example.ellaria.WebViewActivity

fun WebViewActivity.showPublicIpInfo(ipRow: LinearLayout, ip: String?, opRow: LinearLayout, 
                                      isp: String?, countRow: LinearLayout, flag: String, 
                                      country: String?, cityRow: LinearLayout, city: String,
                                      regionRow: LinearLayout, region: String) {
    // ip and isp must be non-null, and so must country when flag is empty; each !! throws
    // otherwise. Blank city or region reads "Неизвестно".
    setInfoRowValue(ipRow, ip!!)
    setInfoRowValue(opRow, isp!!)
    setInfoRowValue(countRow, if (flag.isNotEmpty()) "$flag $country" else country!!)
    setInfoRowValue(cityRow, city.ifEmpty { "Неизвестно" })
    setInfoRowValue(regionRow, region.ifEmpty { "Неизвестно" })
}
