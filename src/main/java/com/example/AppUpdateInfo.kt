/*
 * Holds one parsed update manifest, as built by AppUpdateChecker.parseUpdateInfo.
 */
package com.example

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val updateUrl: String,
    val forceUpdate: Boolean,
    val message: String
)
