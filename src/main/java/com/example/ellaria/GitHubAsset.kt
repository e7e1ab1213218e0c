/*
 * Gson model of one GitHub release asset. Fields absent from the JSON stay null.
 */
package com.example.ellaria

import com.google.gson.annotations.SerializedName

data class GitHubAsset(
    @SerializedName("name") val name: String?,
    @SerializedName("browser_download_url") val browserDownloadUrl: String?,
    @SerializedName("url") val url: String?
)
