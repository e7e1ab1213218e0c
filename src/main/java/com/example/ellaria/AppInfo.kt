/*
 * Holds one app's display data and flags; isHeader with headerTitle lets the same type stand in as
 * a list section header.
 */
package com.example.ellaria

import android.graphics.drawable.Drawable

data class AppInfo(
    val name: String,
    val packageName: String,
    val icon: Drawable,
    var isSelected: Boolean,
    val isSystem: Boolean = false,
    var isHeader: Boolean = false,
    val headerTitle: String = "",
    val isBlocked: Boolean = false
)
