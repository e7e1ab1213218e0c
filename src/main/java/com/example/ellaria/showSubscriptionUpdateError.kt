/*
 * Logs an update exception with its stack trace, then shows a short toast suggesting a network
 * check.
 */
package com.example.ellaria

import android.util.Log
import android.widget.Toast

fun WebViewActivity.showSubscriptionUpdateError(e: Exception) {
    Log.e("SKYNET_SUB", "Update error", e)
    Toast.makeText(
        this,
        "Ошибка обновления (Проверьте сеть)",
        Toast.LENGTH_SHORT,
    ).show()
}
