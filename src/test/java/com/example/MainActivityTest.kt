/*
 * Robolectric tests drive MainActivity end to end. They find its WebView and invoke the shadow's
 * client, chrome and download callbacks directly instead of loading real pages. An in-process
 * HttpServer on a free local port serves download bodies and update manifests. The Compose rule
 * advances the clock past the splash, checks the UI through semantics nodes, and polls for
 * asynchronous results such as saved files, banners and toasts.
 */
package com.example

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule launches no activity; ActivityScenario does that. The rule only finds the
     * composed hierarchy and controls mainClock.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Port 0 lets the system pick a free port, and url() reads the real one back. Each test
     * instance gets its own running server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var webView: WebView

    @After fun tearDown() {
        server.stop(0)
        // FileProvider caches each authority's roots statically, and every test has its own filesDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Serves body at path; unserved paths answer 404. */
    private fun serve(path: String, body: String, status: Int = 200, vararg headers: Pair<String, String>) =
        server.createContext(path) { exchange ->
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }

    /**
     * A depth-first search through the view tree returns the first WebView found.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    /** Starts the app with its update manifest on the local server, past the splash. */
    private fun start(manifest: String = "/none") {
        // The manifest URL is stored before launch because the app checks for updates on start.
        // The default "/none" is never served and answers 404.
        AppUpdateChecker.setConfiguredUpdateUrl(app, url(manifest))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // 3000 ms of virtual time is well past the 1500 ms splash delay, so the browser screen is
        // showing afterwards.
        rule.mainClock.advanceTimeBy(3000)
        scenario.onActivity { webView = it.window.decorView.findWebView()!! }
    }

    /**
     * Each poll first lets Compose settle, so state posted from background downloads or checks is
     * composed before the condition is read. The wait fails after 5 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5000) {
        rule.waitForIdle()
        condition()
    }

    private fun waitForText(text: String) =
        waitFor { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun pressBack() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * isFinishing has to be read on the main thread, hence onActivity and the captured local.
     */
    private fun finishing(): Boolean {
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }

    /**
     * Opens the overflow menu and picks an item by its text.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText(item).performClick()
    }

    // ── Start ────────────────────────────────────────────────────────────────

    @Test fun splashShowsThenBrowserLoadsHomeAndBackDuringSplashFinishes() {
        AppUpdateChecker.setConfiguredUpdateUrl(app, url("/none"))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Before any clock advance only the splash is composed, so the app name is on screen.
        rule.onNodeWithText(BrowserConstants.APP_DISPLAY_NAME).assertExists()
        rule.mainClock.advanceTimeBy(3000)
        rule.onNodeWithText(BrowserConstants.APP_DISPLAY_NAME).assertDoesNotExist()
        rule.onNodeWithText(BrowserConstants.ACADEMY_TITLE).assertExists()
        scenario.onActivity { assertEquals(BrowserConstants.DEFAULT_URL, shadowOf(it.window.decorView.findWebView()).lastLoadedUrl) }

        // A second launch with back pressed while the splash shows must finish the activity and
        // not be swallowed.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        pressBack()
        assertTrue(finishing())
    }

    // ── Browser screen ───────────────────────────────────────────────────────

    @Test fun topBarShowsTitleUrlSecureMarkAndProgress() {
        start()
        val shadow = shadowOf(webView)
        // An https URL at page start should bring up the lock icon.
        shadow.webViewClient.onPageStarted(webView, "https://lingualearn.example/lessons", null)
        shadow.webChromeClient!!.onReceivedTitle(webView, "Lessons")
        shadow.webChromeClient!!.onProgressChanged(webView, 40)
        rule.onNodeWithText("Lessons").assertExists()
        rule.onNodeWithText("https://lingualearn.example/lessons").assertExists()
        rule.onNodeWithContentDescription("Secure").assertExists()
        // Progress 40 should appear as 0.4 on the 0–1 bar.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()
        // Finishing on an http URL must remove the lock.
        shadow.webViewClient.onPageFinished(webView, "http://lingualearn.example/")
        rule.onNodeWithContentDescription("Secure").assertDoesNotExist()
    }

    @Test fun errorShowsPanelAndTryAgainReloads() {
        start()
        // The proxy answers true to every method call, so isForMainFrame is true and the error
        // reaches the panel.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request as WebResourceRequest, error)
        // The count is taken before the click, so the assertion sees exactly the one reload that
        // Try Again causes.
        val reloads = shadowOf(webView).reloadInvocations
        rule.onNodeWithText("Try Again").performClick()
        rule.onNodeWithText("net::ERR_NAME_NOT_RESOLVED").assertDoesNotExist()
        assertEquals(reloads + 1, shadowOf(webView).reloadInvocations)
    }

    @Test fun desktopModeSwitchesUserAgentAndBack() {
        start()
        // The default agent is kept to prove that switching back restores it exactly.
        val mobileAgent = webView.settings.userAgentString
        menu("Desktop site")
        assertTrue(webView.settings.userAgentString.contains("X11") && webView.settings.useWideViewPort)
        menu("Mobile site")
        assertEquals(mobileAgent, webView.settings.userAgentString)
    }

    @Test fun backGoesBackInHistory() {
        start()
        // canGoBack only reaches the UI state through onPageFinished, which is what enables the
        // BackHandler.
        shadowOf(webView).setCanGoBack(true)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://lingualearn.example/2")
        rule.waitForIdle()
        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(!finishing())
    }

    @Test fun customViewFillsScreenAndBackHidesIt() {
        start()
        var hidden = false
        lateinit var video: View
        scenario.onActivity { video = View(it) }
        shadowOf(webView).webChromeClient!!.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        rule.waitForIdle()
        // Matching the root view's width shows the custom view was laid out full screen.
        assertEquals(webView.rootView.width, video.width)
        pressBack()
        rule.waitForIdle()
        // Back must both invoke the page's hide callback and detach the view.
        assertTrue(hidden && !video.isAttachedToWindow)
    }

    // ── Downloads ────────────────────────────────────────────────────────────

    @Test fun httpDownloadIsSavedUnderItsNameAndOffersOpen() {
        serve("/get", "lesson notes", headers = arrayOf("Content-Disposition" to "attachment; filename=\"notes.txt\""))
        start()
        // The 12 passed as the length matches the 12 characters of the served body.
        shadowOf(webView).downloadListener.onDownloadStart(url("/get"), "UA", "attachment; filename=\"notes.txt\"", "text/plain", 12)
        waitForText("Open")
        assertEquals("lesson notes", File(app.filesDir, "downloads/notes.txt").readText())
    }

    @Test fun httpErrorShowsFailedBanner() {
        start()
        // "/missing.pdf" is never served, so the server answers 404.
        shadowOf(webView).downloadListener.onDownloadStart(url("/missing.pdf"), "UA", null, "application/pdf", 0)
        waitForText("HTTP 404")
    }

    @Test fun blobDownloadRunsPageScriptAndBridgeSavesOrFails() {
        start()
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://lingualearn.example/42", "UA", null, "text/plain", 5)
        // The shadow WebView only records the script, so the test then calls the bridge directly
        // in the script's place.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("BlobDownloadBridge.onBlobDownloaded"))
        val bridge = shadowOf(webView).getJavascriptInterface("BlobDownloadBridge") as BlobDownloadBridge
        // The saved file is expected to read "hello", under the name the bridge received.
        bridge.onBlobDownloaded("data:text/plain;base64,aGVsbG8=", "hello.txt", "text/plain")
        waitForText("Open")
        assertEquals("hello", File(app.filesDir, "downloads/hello.txt").readText())
        // A reported script failure must replace the completed banner with one showing the error
        // text.
        bridge.onBlobError("hello.txt", "blob gone")
        waitForText("blob gone")
    }

    @Test fun fileNameRulesAndBadBase64() {
        assertEquals("r.pdf", FileDownloader.resolveFileName("https://x.example/a/report", "attachment; filename=\"r.pdf\"", "application/pdf"))
        assertEquals("report.txt", FileDownloader.resolveFileName("https://x.example/a/report.txt?x=1", null, null))
        assertEquals("report.pdf", FileDownloader.resolveFileName("https://x.example/a/report", null, "application/pdf"))
        assertEquals("a_b_c_.txt", FileDownloader.sanitizeFileName("a/b:c?.txt", null))
        assertEquals("download.pdf", FileDownloader.sanitizeFileName("  ", "application/pdf"))
        // Invalid base64 must come back as a failed Result, not as a thrown exception.
        assertTrue(runBlocking { FileDownloader.saveBase64Data(app, "data:text/plain;base64,!!not base64!!", "x.txt", null) }.isFailure)
    }

    // ── Update check ─────────────────────────────────────────────────────────

    @Test fun forcedUpdatePromptsAfterSplashUpdateOpensUrlAndBackFinishes() {
        // The manifest has no forceUpdate key, which the parsing test shows defaults to true, so
        // no Later button is expected.
        serve("/m", """{"versionCode": 2, "versionName": "2.0", "updateUrl": "https://lingualearn.example/app.apk"}""")
        start("/m")
        waitForText("Update available: 2.0")
        rule.onNodeWithText("Later").assertDoesNotExist()
        rule.onNodeWithText("Update").performClick()
        // Update should start ACTION_VIEW on the manifest's updateUrl.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://lingualearn.example/app.apk", intent.action to intent.dataString)
        // With a forced prompt up, back finishes the app instead of reaching the browser.
        pressBack()
        assertTrue(finishing())
    }

    @Test fun optionalUpdateGoesOnLater() {
        // With no versionName, the prompt's title uses "v2".
        serve("/m", """{"versionCode": 2, "forceUpdate": false}""")
        start("/m")
        waitForText("Later")
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("Update available: v2").assertDoesNotExist()
    }

    @Test fun manualCheckTellsUpToDateAndServerError() {
        // The installed version code is set equal to the manifest's, which should count as up to
        // date.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        serve("/m", """{"versionCode": 2}""")
        serve("/broken", "oops", 500)
        start("/m")
        menu("Check for updates")
        waitFor { ShadowToast.getTextOfLatestToast() == "You have the latest version" }
        // The URL is switched to the 500 route between checks, so the second toast carries "HTTP
        // 500".
        AppUpdateChecker.setConfiguredUpdateUrl(app, url("/broken"))
        menu("Check for updates")
        waitFor { ShadowToast.getTextOfLatestToast() == "Update check failed: HTTP 500" }
    }

    @Test fun parseUpdateInfoVariantsAndRejects() {
        // Snake_case keys, apkUrl, required and releaseNotes are accepted as alternate keys.
        assertEquals(
            AppUpdateInfo(3, "3.0", "https://a.example/x.apk", false, "Notes"),
            AppUpdateChecker.parseUpdateInfo("""{"version_code":3,"version_name":"3.0","apkUrl":"https://a.example/x.apk","required":false,"releaseNotes":"Notes"}""")
        )
        // The unknown "build" key is ignored. A blank name becomes "v5", a missing URL falls back
        // to DEFAULT_URL, and a missing force flag means true.
        val defaults = AppUpdateChecker.parseUpdateInfo("""{"build":7,"versionCode":5,"versionName":" "}""")!!
        assertEquals(listOf(5, "v5", BrowserConstants.DEFAULT_URL, true), listOf(defaults.latestVersionCode, defaults.latestVersionName, defaults.updateUrl, defaults.forceUpdate))
        // A missing, zero or non-numeric version code, a JSON array and non-JSON text must each
        // give null.
        listOf("{}", """{"versionCode":0}""", """{"versionCode":"new"}""", "[1]", "not json").forEach {
            assertNull(it, AppUpdateChecker.parseUpdateInfo(it))
        }
    }

    @Test fun updateServerDialogSavesUrlAndBlankResets() {
        start()
        menu("Update server")
        // The field is found by its text, which should be the URL configured at start.
        rule.onNodeWithText(url("/none")).performTextReplacement("http://127.0.0.1:9/v.json")
        rule.onNodeWithText("Save").performClick()
        assertEquals("http://127.0.0.1:9/v.json", AppUpdateChecker.getConfiguredUpdateUrl(app))
        menu("Update server")
        // Saving a blank value should reset the stored URL to DEFAULT_UPDATE_URL.
        rule.onNodeWithText("http://127.0.0.1:9/v.json").performTextReplacement(" ")
        rule.onNodeWithText("Save").performClick()
        assertEquals(BrowserConstants.DEFAULT_UPDATE_URL, AppUpdateChecker.getConfiguredUpdateUrl(app))
    }
}
