package com.example

import android.net.Uri

// ─── Download state ──────────────────────────────────────────────────────────

data class DownloadResult(
    val uri      : Uri,
    val fileName : String,
    val mimeType : String,
)
