/*
 * Holds the browser screen's state in one StateFlow that WebView callbacks write to and the UI
 * collects. Each page event replaces fields through update on a copy of BrowserUiState, so every
 * change is one read-modify-write. File saves and update checks run in viewModelScope and write
 * their outcomes into the same state. The HTTP download and update check keep their Job, so a new
 * request cancels the earlier one and onCleared cancels both. Full-screen video keeps its View and
 * callback outside the flow; only a showing flag is put in the state.
 */
package com.example

import android.content.Context
import android.view.View
import android.webkit.WebChromeClient
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BrowserViewModel : ViewModel() {

    // StateFlow to manage UI state
    private val _uiState = MutableStateFlow(BrowserUiState())
    val uiState: StateFlow<BrowserUiState> = _uiState.asStateFlow()

    // Full-screen WebView video view state
    var customView: View? = null
        /**
         * Only showCustomView and hideCustomView change this, and they keep it in step with
         * isCustomViewShowing.
         */
        private set
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Kept so a repeat request or onCleared can cancel the job still running.
     */
    private var downloadJob: Job? = null
    private var updateJob: Job? = null

    fun onPageStarted(url: String?) {
        val safeUrl = url ?: "https://home.example"
        _uiState.update { current ->
            current.copy(
                currentUrl = safeUrl,
                isLoading = true,
                isError = false,
                errorMessage = "",
                isSecure = safeUrl.startsWith("https://", ignoreCase = true)
            )
        }
    }

    fun onPageFinished(url: String?, canGoBack: Boolean, canGoForward: Boolean) {
        // A null URL keeps the URL already in the state. Progress is forced to 100 whatever the
        // last progress report was.
        val safeUrl = url ?: _uiState.value.currentUrl
        _uiState.update { current ->
            current.copy(
                currentUrl = safeUrl,
                isLoading = false,
                loadingProgress = 100,
                isSecure = safeUrl.startsWith("https://", ignoreCase = true),
                canGoBack = canGoBack,
                canGoForward = canGoForward
            )
        }
    }

    fun onProgressChanged(newProgress: Int) {
        // isLoading follows the progress value: 40 gives true, while 100 or more gives false.
        _uiState.update { current ->
            current.copy(
                loadingProgress = newProgress,
                isLoading = newProgress < 100
            )
        }
    }

    fun onTitleReceived(title: String?) {
        // A null or blank title such as "   " is ignored, so the previous title stays shown.
        if (!title.isNullOrBlank()) {
            _uiState.update { it.copy(pageTitle = title) }
        }
    }

    fun onReceivedError(description: String) {
        // currentUrl is left as it is, so the error state still knows which page failed.
        _uiState.update { current ->
            current.copy(
                isLoading = false,
                isError = true,
                errorMessage = description
            )
        }
    }

    fun onRendererCrashed() {
        _uiState.update { current ->
            current.copy(
                isLoading = false,
                isError = true,
                errorMessage = "The webpage paused or ran out of memory. Tap 'Try Again' to reload smoothly."
            )
        }
    }

    /**
     * A fresh timestamp makes the new state differ from the old one, so a collector watching
     * reloadTrigger can react even when nothing else changed.
     */
    fun requestReload() {
        _uiState.update { current ->
            current.copy(
                reloadTrigger = System.currentTimeMillis(),
                isError = false,
                errorMessage = ""
            )
        }
    }

    fun clearError() {
        _uiState.update { it.copy(isError = false, errorMessage = "") }
    }

    fun toggleDesktopMode(): Boolean {
        // Returns the new flag so the caller can act on it without reading the state again.
        val newMode = !_uiState.value.isDesktopMode
        _uiState.update { it.copy(isDesktopMode = newMode) }
        return newMode
    }

    fun startHttpDownload(
        context: Context,
        downloadUrl: String,
        refererUrl: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // The coroutine can outlive the context that was passed in, so only the application
        // context is captured.
        val applicationContext = context.applicationContext
        downloadJob?.cancel()

        // The name is resolved before the job starts so the banner can show it at once, with
        // application/pdf as the default type. Progress is -1 until onProgress reports.
        val fileName = FileDownloader.resolveFileName(downloadUrl, contentDisposition, mimeType ?: "application/pdf")
        _uiState.update {
            it.copy(
                downloadState = DownloadState.Downloading(fileName = fileName, progress = -1)
            )
        }

        downloadJob = viewModelScope.launch {
            // mimeType is passed here as received, possibly null, although name resolution above
            // used the PDF default.
            val result = FileDownloader.downloadHttpFile(
                context = applicationContext,
                url = downloadUrl,
                referrerUrl = refererUrl,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimeType,
                onProgress = { progFileName, progress ->
                    _uiState.update {
                        // Each progress report carries its own file name, and that name replaces
                        // the pre-resolved one in the banner.
                        it.copy(
                            downloadState = DownloadState.Downloading(
                                fileName = progFileName,
                                progress = progress
                            )
                        )
                    }
                }
            )

            // On success the outcome's name, URI and type are shown. On failure the pre-resolved
            // name is kept, and a null exception message becomes "Download failed".
            result.fold(
                onSuccess = { outcome ->
                    _uiState.update {
                        it.copy(
                            downloadState = DownloadState.Completed(
                                fileName = outcome.fileName,
                                uri = outcome.uri,
                                mimeType = outcome.mimeType
                            )
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            downloadState = DownloadState.Failed(
                                fileName = fileName,
                                reason = error.message ?: "Download failed"
                            )
                        )
                    }
                }
            )
        }
    }

    fun saveBase64Download(
        context: Context,
        dataUriOrBase64: String,
        suggestedFileName: String?,
        mimeType: String?
    ) {
        val applicationContext = context.applicationContext
        // This sanitized name is for the banner only. saveBase64Data gets the raw
        // suggestedFileName, so the completed name can differ.
        val fileName = FileDownloader.sanitizeFileName(suggestedFileName ?: "document.pdf", mimeType ?: "application/pdf")

        _uiState.update {
            it.copy(
                downloadState = DownloadState.Downloading(fileName = fileName, progress = -1)
            )
        }

        // This job is not stored in downloadJob, so startHttpDownload does not cancel it. Both
        // write the same downloadState, and the last write wins.
        viewModelScope.launch {
            val result = FileDownloader.saveBase64Data(
                context = applicationContext,
                dataUrlOrBase64 = dataUriOrBase64,
                suggestedFileName = suggestedFileName,
                mimeType = mimeType
            )

            result.fold(
                onSuccess = { outcome ->
                    _uiState.update {
                        it.copy(
                            downloadState = DownloadState.Completed(
                                fileName = outcome.fileName,
                                uri = outcome.uri,
                                mimeType = outcome.mimeType
                            )
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            downloadState = DownloadState.Failed(
                                fileName = fileName,
                                reason = error.message ?: "Unable to save file"
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Sets the Failed state directly and leaves any running job alone.
     */
    fun reportDownloadFailed(fileName: String, reason: String) {
        _uiState.update {
            it.copy(
                downloadState = DownloadState.Failed(fileName = fileName, reason = reason)
            )
        }
    }

    fun dismissDownloadBanner() {
        _uiState.update { it.copy(downloadState = DownloadState.Idle) }
    }

    fun checkForUpdates(context: Context, isManual: Boolean = false) {
        val applicationContext = context.applicationContext
        // A newer check replaces any pending one, so only the latest check updates
        // updateCheckState.
        updateJob?.cancel()
        _uiState.update {
            it.copy(
                updateCheckState = UpdateCheckState.Checking,
                isUpdatePromptDismissed = if (isManual) false else it.isUpdatePromptDismissed,
                isManualUpdateCheck = isManual
            )
        }

        updateJob = viewModelScope.launch {
            val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            // The long version code is converted to Int for the checker, and whatever it returns
            // is stored as updateCheckState.
            val result = AppUpdateChecker.checkForUpdate(applicationContext, PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
            _uiState.update { it.copy(updateCheckState = result) }
        }
    }

    fun dismissOptionalUpdate() {
        // Dismissing also ends manual-check mode, so no manual feedback is left pending.
        _uiState.update {
            it.copy(
                isUpdatePromptDismissed = true,
                isManualUpdateCheck = false
            )
        }
    }

    fun clearManualUpdateFeedback() {
        _uiState.update { it.copy(isManualUpdateCheck = false) }
    }

    fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second call overwrites the stored view and callback.
        customView = view
        customViewCallback = callback
        _uiState.update { it.copy(isCustomViewShowing = true) }
    }

    fun hideCustomView(): Boolean {
        if (customView != null) {
            // An exception from the callback is swallowed so the fields below are still cleared
            // and the flag is reset.
            try {
                customViewCallback?.onCustomViewHidden()
            } catch (e: Exception) {
                // Ignore secondary callback error
            }
            customView = null
            customViewCallback = null
            _uiState.update { it.copy(isCustomViewShowing = false) }
            // Returns true only when a full-screen view was showing and has been released.
            // Otherwise nothing changes and it returns false.
            return true
        }
        return false
    }

    override fun onCleared() {
        super.onCleared()
        downloadJob?.cancel()
        updateJob?.cancel()
        // Releases any full-screen view so its View and callback are not held past the view
        // model's life.
        hideCustomView()
    }
}
