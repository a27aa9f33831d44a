/*
 * Builds the browser screen around one WebView that remember creates when the screen first
 * composes. Page, chrome and JavaScript bridge callbacks report to BrowserViewModel, and the
 * Compose UI reads BrowserUiState back to draw the top bar, progress, error panel, download
 * banner, full-screen video layer and update-server dialog. Back, forward and settings changes act
 * on the WebView directly, while reloads are requested as state (reloadTrigger) and performed by
 * an effect. Downloads are routed by URL scheme: blob URLs through an in-page script and the
 * JavaScript bridge, data URLs straight to storage, and network URLs to an HTTP download.
 */
package com.example

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

/**
 * This is the name the page script calls. It must match both the addJavascriptInterface
 * registration below and the calls inside blobDownloadScript, and the tests look the bridge up by
 * it.
 */
private const val BLOB_BRIDGE_NAME = "BlobDownloadBridge"
/**
 * Sent in place of the WebView's own agent while desktop mode is on. The desktop-mode test checks
 * for its X11 token.
 */
private const val DESKTOP_USER_AGENT =
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

/** Reads a blob: URL in the page as a data URL and hands it to the BlobDownloadBridge. */
private fun blobDownloadScript(url: String, fileName: String): String {
    // JSONObject.quote wraps a value in double quotes and escapes quotes and backslashes, so a
    // file name containing a quote can't end the script's string literal early.
    val name = JSONObject.quote(fileName)
    // A blob: URL only resolves inside the page that created it, so the fetch runs in the page.
    // FileReader.readAsDataURL yields "data:<type>;base64,<data>", which the bridge passes on for
    // base64 saving. A rejected fetch or blob() call is reported through onBlobError with the same
    // name.
    return "fetch(${JSONObject.quote(url)}).then(r => r.blob()).then(b => { const f = new FileReader();" +
        " f.onloadend = () => $BLOB_BRIDGE_NAME.onBlobDownloaded(f.result, $name, b.type); f.readAsDataURL(b); })" +
        ".catch(e => $BLOB_BRIDGE_NAME.onBlobError($name, String(e)));"
}

/**
 * JavaScript has to be on for both the pages and the blob bridge script; the annotation silences
 * the lint warning about enabling it.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun BrowserScreen(viewModel: BrowserViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    var menuOpen by remember { mutableStateOf(false) }
    var updateUrlDialogOpen by remember { mutableStateOf(false) }

    // remember keeps this one WebView for as long as BrowserScreen stays composed, so history and
    // the loaded page survive recomposition. Every closure below that says webView refers to this
    // instance.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = viewModel.onPageStarted(url)
                // canGoBack and canGoForward are read when a page finishes, so the arrow buttons
                // and BackHandler follow each completed navigation.
                override fun onPageFinished(view: WebView, url: String?) =
                    viewModel.onPageFinished(url, view.canGoBack(), view.canGoForward())
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only main-frame failures replace the page with the error panel; a failed
                    // image or script inside a page is ignored here.
                    if (request.isForMainFrame) viewModel.onReceivedError(error.description.toString())
                }
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // Returning true tells the WebView the app handled the renderer's death;
                    // returning false would let the platform kill the app process.
                    viewModel.onRendererCrashed()
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                // The progress value (0–100) feeds the bar under the top bar.
                override fun onProgressChanged(view: WebView, newProgress: Int) = viewModel.onProgressChanged(newProgress)
                override fun onReceivedTitle(view: WebView, title: String?) = viewModel.onTitleReceived(title)
                // The full-screen view (for example a video) and its callback go to the view
                // model. The Box at the end of this screen shows the view, and BackHandler asks
                // the view model to hide it.
                override fun onShowCustomView(view: View, callback: CustomViewCallback) = viewModel.showCustomView(view, callback)
                override fun onHideCustomView() {
                    viewModel.hideCustomView()
                }
            }
            // The bridge lambdas capture the composition's context for saving. Failures arrive
            // with the file name so the banner can name it.
            addJavascriptInterface(
                BlobDownloadBridge(
                    onBlobDataReceived = { dataUri, fileName, mimeType -> viewModel.saveBase64Download(context, dataUri, fileName, mimeType) },
                    onBlobFailed = { fileName, error -> viewModel.reportDownloadFailed(fileName, error) }
                ),
                BLOB_BRIDGE_NAME
            )
            // The when has no else branch, so schemes other than blob:, data: and http(s) start
            // nothing.
            setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                when {
                    // The name is resolved in Kotlin before the script runs, so the saved file
                    // gets the same cleaned name whether the script succeeds or fails.
                    url.startsWith("blob:") ->
                        evaluateJavascript(blobDownloadScript(url, FileDownloader.resolveFileName(url, contentDisposition, mimeType)), null)
                    // A data: URL already carries its bytes, so it is saved without any network
                    // request and with no suggested name.
                    url.startsWith("data:") -> viewModel.saveBase64Download(context, url, null, mimeType)
                    URLUtil.isNetworkUrl(url) ->
                        viewModel.startHttpDownload(context, url, this.url, userAgent, contentDisposition, mimeType)
                }
            }
            // The home page loads once, when the WebView is created, not on every recomposition.
            loadUrl(BrowserConstants.DEFAULT_URL)
        }
    }

    // The effect re-runs only when reloadTrigger changes, and the initial 0L is skipped so the
    // first composition doesn't reload. Each reload request must therefore produce a new value.
    LaunchedEffect(uiState.reloadTrigger) {
        if (uiState.reloadTrigger != 0L) webView.reload()
    }

    // A manual check tells its outcome once; an available update then shows as MainAppContainer's prompt.
    LaunchedEffect(uiState.isManualUpdateCheck, uiState.updateCheckState) {
        val state = uiState.updateCheckState
        // Idle and Checking are not outcomes, and automatic checks are never announced here, so
        // only a finished manual check goes on.
        if (!uiState.isManualUpdateCheck || state is UpdateCheckState.Checking || state is UpdateCheckState.Idle) return@LaunchedEffect
        when (state) {
            is UpdateCheckState.UpToDate -> Toast.makeText(context, "You have the latest version", Toast.LENGTH_SHORT).show()
            is UpdateCheckState.Error -> Toast.makeText(context, "Update check failed: ${state.reason}", Toast.LENGTH_LONG).show()
            else -> Unit
        }
        // Clearing runs after any finished state, including an available update that shows no
        // toast here.
        viewModel.clearManualUpdateFeedback()
    }

    // The handler is enabled only while a custom view is showing or history exists. Otherwise back
    // falls through to the activity, which the tests expect to finish the app.
    BackHandler(enabled = uiState.isCustomViewShowing || uiState.canGoBack) {
        // A full-screen view is closed first; only when hideCustomView reports nothing was hidden
        // (false) does back move through history.
        if (!viewModel.hideCustomView()) webView.goBack()
    }

    Box(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(shadowElevation = 4.dp) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The buttons act on the WebView directly, while their enabled state only
                        // updates at the next onPageFinished.
                        IconButton(onClick = { webView.goBack() }, enabled = uiState.canGoBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                        }
                        IconButton(onClick = { webView.goForward() }, enabled = uiState.canGoForward) {
                            Icon(Icons.Default.ArrowForward, contentDescription = "Forward")
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            // Title and URL each keep to one line and are ellipsized, so long
                            // values never push the action buttons off the bar.
                            Text(uiState.pageTitle, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The lock shows only while isSecure is true; the tests see it for
                                // an https page and gone after an http page finishes.
                                if (uiState.isSecure) Icon(Icons.Default.Lock, contentDescription = "Secure", modifier = Modifier.size(12.dp))
                                Text(uiState.currentUrl, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // The reload goes through the view model's trigger, the same path Try
                        // Again uses, and the effect above performs it.
                        IconButton(onClick = { viewModel.requestReload() }) {
                            Icon(Icons.Default.Refresh, contentDescription = "Reload")
                        }
                        Box {
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "More")
                            }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // The label names the mode a tap switches to.
                                DropdownMenuItem(
                                    text = { Text(if (uiState.isDesktopMode) "Mobile site" else "Desktop site") },
                                    onClick = {
                                        menuOpen = false
                                        val desktop = viewModel.toggleDesktopMode()
                                        // null brings back the WebView's own user agent.
                                        webView.settings.userAgentString = if (desktop) DESKTOP_USER_AGENT else null
                                        webView.settings.useWideViewPort = desktop
                                        webView.settings.loadWithOverviewMode = desktop
                                        webView.reload()
                                    }
                                )
                                // isManual = true is what lets the effect above show an up-to-date
                                // or failure toast for this check.
                                DropdownMenuItem(text = { Text("Check for updates") }, onClick = {
                                    menuOpen = false
                                    viewModel.checkForUpdates(context, isManual = true)
                                })
                                // The dialog's open state lives only in this composable, not in
                                // BrowserUiState.
                                DropdownMenuItem(text = { Text("Update server") }, onClick = {
                                    menuOpen = false
                                    updateUrlDialogOpen = true
                                })
                            }
                        }
                    }
                    // The progress value is divided by 100 for the bar; a value of 40 shows as
                    // 0.4, which the tests assert.
                    if (uiState.isLoading) {
                        LinearProgressIndicator(progress = { uiState.loadingProgress / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            // weight(1f) gives the page all the height left between the top bar and the download
            // banner.
            Box(modifier = Modifier.weight(1f)) {
                // The factory returns the remembered WebView instead of creating one, so the page
                // isn't rebuilt.
                AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
                // The panel is drawn on top of the page inside the same Box, leaving the failed
                // page underneath.
                if (uiState.isError) ErrorPanel(uiState.errorMessage, viewModel)
            }
            DownloadBanner(uiState.downloadState, viewModel)
        }
        // The video layer is composed last in the outer Box, so it covers the top bar, page and
        // banner. The black background fills any area the video view doesn't draw.
        if (uiState.isCustomViewShowing) {
            // If the flag is set but the view model holds no view, nothing is drawn.
            viewModel.customView?.let { view ->
                AndroidView(factory = { view }, modifier = Modifier.fillMaxSize().background(Color.Black))
            }
        }
        if (updateUrlDialogOpen) UpdateUrlDialog(onClose = { updateUrlDialogOpen = false })
    }
}

/**
 * Try Again reloads through the same trigger as the Reload button. The close button only clears
 * the error and keeps the page that failed.
 */
@Composable
private fun ErrorPanel(message: String, viewModel: BrowserViewModel) {
    Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(message)
                Button(onClick = { viewModel.requestReload() }) { Text("Try Again") }
            }
            IconButton(onClick = { viewModel.clearError() }) { Icon(Icons.Default.Close, contentDescription = "Close") }
        }
    }
}

/**
 * The banner sits under the page and reflects the single DownloadState held in BrowserUiState.
 */
@Composable
private fun DownloadBanner(state: DownloadState, viewModel: BrowserViewModel) {
    // In Idle nothing is composed, so the banner takes no space.
    if (state is DownloadState.Idle) return
    val context = LocalContext.current
    Surface(tonalElevation = 4.dp, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                when (state) {
                    is DownloadState.Downloading -> {
                        Text("Downloading ${state.fileName}")
                        // A negative progress means the total size is unknown; FileDownloader
                        // reports -1 when the server sends no Content-Length. An indeterminate bar
                        // is shown in that case.
                        if (state.progress < 0) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        } else {
                            LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                    is DownloadState.Completed -> Text("Downloaded ${state.fileName}")
                    is DownloadState.Failed -> Text("Download failed: ${state.fileName}: ${state.reason}")
                    DownloadState.Idle -> Unit
                }
            }
            if (state is DownloadState.Completed) {
                TextButton(onClick = {
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(state.uri, state.mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // The catch covers the case where no installed activity handles this MIME
                        // type; a toast is shown instead of a crash.
                        Toast.makeText(context, "No app can open ${state.fileName}", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Open") }
            }
            // The dismiss button is hidden while a download runs, so the banner can only be closed
            // once it has completed or failed.
            if (state !is DownloadState.Downloading) {
                IconButton(onClick = { viewModel.dismissDownloadBanner() }) { Icon(Icons.Default.Close, contentDescription = "Dismiss") }
            }
        }
    }
}

/**
 * The field starts from the stored manifest URL each time the dialog opens. Edits stay local until
 * Save; Cancel and outside taps drop them. The tests expect a blank entry to bring back
 * DEFAULT_UPDATE_URL.
 */
@Composable
private fun UpdateUrlDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    var url by remember { mutableStateOf(AppUpdateChecker.getConfiguredUpdateUrl(context)) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Update server") },
        text = { OutlinedTextField(value = url, onValueChange = { url = it }, singleLine = true, label = { Text("Manifest URL") }) },
        confirmButton = {
            TextButton(onClick = {
                AppUpdateChecker.setConfiguredUpdateUrl(context, url)
                onClose()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } }
    )
}
