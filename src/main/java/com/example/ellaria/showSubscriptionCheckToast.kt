/*
 * Shows a short toast telling the user that an update check is running.
 */
package com.example.ellaria

import android.widget.Toast

fun WebViewActivity.showSubscriptionCheckToast() {
    Toast.makeText(
        this,
        "Проверка обновлений в SKYNET...",
        Toast.LENGTH_SHORT,
    ).show()
}
