package com.example

/**
 * Everything the browser screen shows; the defaults are those of a fresh start on the home page.
 */
data class BrowserUiState(
    val currentUrl: String = BrowserConstants.DEFAULT_URL,
    val pageTitle: String = BrowserConstants.ACADEMY_TITLE,
    val isLoading: Boolean = false,
    val loadingProgress: Int = 0,
    val isSecure: Boolean = true,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: String = "",
    val reloadTrigger: Long = 0L,
    val isDesktopMode: Boolean = false,
    val isCustomViewShowing: Boolean = false,
    val downloadState: DownloadState = DownloadState.Idle,
    val updateCheckState: UpdateCheckState = UpdateCheckState.Idle,
    val isUpdatePromptDismissed: Boolean = false,
    val isManualUpdateCheck: Boolean = false
)
