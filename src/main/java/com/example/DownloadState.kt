/*
 * Describes a download as one of four sealed states; every state except Idle names its file, plus
 * progress, result Uri and MIME type, or a failure reason.
 */
package com.example

import android.net.Uri

sealed class DownloadState {
    data object Idle : DownloadState()
    data class Downloading(val fileName: String, val progress: Int) : DownloadState()
    data class Completed  (val fileName: String, val uri: Uri, val mimeType: String) : DownloadState()
    data class Failed     (val fileName: String, val reason: String) : DownloadState()
}
