/*
 * Exposes two JavaScript-callable methods that pass a page's blob download result (data URI, file
 * name, MIME type) or its failure on to the callbacks given to the constructor.
 */
package com.example

import android.webkit.JavascriptInterface

internal class BlobDownloadBridge(
    private val onBlobDataReceived: (String, String, String) -> Unit,
    private val onBlobFailed: (String, String) -> Unit
) {
    @JavascriptInterface
    fun onBlobDownloaded(dataUri: String, fileName: String, mimeType: String) {
        onBlobDataReceived(dataUri, fileName, mimeType)
    }

    @JavascriptInterface
    fun onBlobError(fileName: String, error: String) {
        onBlobFailed(fileName, error)
    }
}
