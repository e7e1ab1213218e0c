package com.example.ellaria

import android.content.SharedPreferences

// Сохраняет ссылку подписки в активности и в настройках
fun WebViewActivity.saveSubUrlCopy(
    newUrl: String,
    prefs: SharedPreferences,
) {
    subUrl = newUrl
    // The field is set before the prefs write, so readers see newUrl immediately.
    prefs.edit().putString(keySubUrl, newUrl).apply()
}
