/*
 * Suspends the calling coroutine for 500 ms, then calls startVpn.
 */
package com.example.ellaria

import kotlinx.coroutines.delay

suspend fun WebViewActivity.startVpnAfterDelay() {
    // The delay does not block the thread, and cancelling the coroutine during the wait skips
    // startVpn.
    delay(500)
    startVpn()
}
