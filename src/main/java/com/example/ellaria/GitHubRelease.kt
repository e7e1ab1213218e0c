/*
 * Holds one release entry that Gson fills from JSON keys tag_name, name, body and assets, each
 * possibly null.
 */
package com.example.ellaria

import com.google.gson.annotations.SerializedName

data class GitHubRelease(
    @SerializedName("tag_name") val tagName: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("body") val body: String?, // Описание изменений (Release Notes)
    @SerializedName("assets") val assets: List<GitHubAsset>?
)
