/*
 * Passes the subscription fields and links to applySubscriptionToUI, then shows a short toast
 * saying the subscription was updated.
 */
package com.example.ellaria

import android.widget.Toast

fun WebViewActivity.applySubscriptionResult(
    userInfo: String?,
    announce: String?,
    profileTitle: String?,
    links: List<String>,
) {
    applySubscriptionToUI(userInfo, announce, profileTitle, links)
    Toast.makeText(this, "ВАША ПОДПИСКА ОБНОВЛЕНА!♻️", Toast.LENGTH_SHORT).show()
}
