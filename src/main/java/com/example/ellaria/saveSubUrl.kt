package com.example.ellaria

import android.content.SharedPreferences

// Сохраняет ссылку подписки в активности и в настройках
fun WebViewActivity.saveSubUrl(
    newUrl: String,
    prefs: SharedPreferences,
) {
    subUrl = newUrl
    // apply() updates memory at once and writes to disk asynchronously, reporting no failure.
    prefs.edit().putString(keySubUrl, newUrl).apply()
}
