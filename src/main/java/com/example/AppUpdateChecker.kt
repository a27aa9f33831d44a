/*
 * Decides whether a newer build exists by fetching a JSON version manifest over HTTP and comparing
 * its version code with the caller's, and can open the manifest's download link in another app.
 * checkForUpdate reads the URL saved in private SharedPreferences, or the default, fetches each
 * candidate with fetchUpdateJson, and turns the first body that parseUpdateInfo accepts into an
 * UpdateCheckState. Failures come back as values, not exceptions.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateChecker {
    /**
     * The getter and the setter share this preference file and key, so they must match or a saved
     * URL is never read back.
     */
    private const val PREFS_NAME = "lingua_learn_update_prefs"
    private const val KEY_CUSTOM_UPDATE_URL = "custom_update_url"
    private const val TIMEOUT_MS = 5000

    /**
     * Retrieves the configured update manifest check URL.
     * Falls back to BrowserConstants.DEFAULT_UPDATE_URL when none is saved.
     */
    fun getConfiguredUpdateUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A saved value that trims to blank counts as absent, so "  " yields the default URL just
        // as no saved value does.
        return prefs.getString(KEY_CUSTOM_UPDATE_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: BrowserConstants.DEFAULT_UPDATE_URL
    }

    /**
     * Saves a custom update manifest endpoint URL, or clears it when blank.
     */
    fun setConfiguredUpdateUrl(context: Context, url: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val trimmed = url?.trim()
        // A blank input clears the key rather than storing it, which keeps the getter on the
        // default; apply updates memory at once and writes to disk in the background.
        if (trimmed.isNullOrBlank()) {
            prefs.edit().remove(KEY_CUSTOM_UPDATE_URL).apply()
        } else {
            prefs.edit().putString(KEY_CUSTOM_UPDATE_URL, trimmed).apply()
        }
    }

    /**
     * Asynchronously checks for version updates from the configured URL.
     * When the default endpoint is configured, the fallback manifest endpoint is
     * tried next if the first one fails or returns an unusable manifest.
     */
    suspend fun checkForUpdate(context: Context, currentVersionCode: Int = 1): UpdateCheckState = withContext(Dispatchers.IO) {
        val primaryUrl = getConfiguredUpdateUrl(context)
        val candidateUrls = mutableListOf(primaryUrl)
        
        // Only the default configuration has a fallback endpoint
        if (primaryUrl == BrowserConstants.DEFAULT_UPDATE_URL) {
            // The check is exact string equality, so a custom URL saved with the same text as the
            // default also gets the fallback.
            candidateUrls.add(BrowserConstants.FALLBACK_UPDATE_URL)
        }

        // This text is reported only if every candidate fails; each failure overwrites it, so the
        // last endpoint's reason wins.
        var lastError = "Unable to reach update server"

        // Try to fetch from each candidate endpoint in sequence
        for (endpoint in candidateUrls) {
            val result = fetchUpdateJson(endpoint)
            if (result.isSuccess) {
                val info = parseUpdateInfo(result.getOrThrow())
                if (info != null) {
                    // A usable manifest ends the search
                    return@withContext if (info.latestVersionCode > currentVersionCode) {
                        UpdateCheckState.UpdateAvailable(info)
                    } else {
                        UpdateCheckState.UpToDate
                    }
                } else {
                    lastError = "Invalid update manifest format"
                }
            } else {
                // An exception with a null message keeps the previous text, such as "HTTP 503"
                // from an earlier endpoint.
                lastError = result.exceptionOrNull()?.message ?: lastError
            }
        }

        UpdateCheckState.Error(lastError)
    }

    /**
     * Parses the update JSON manifest into AppUpdateInfo.
     * Supports several field name variants (versionCode, version_code, versionName, etc.).
     */
    internal fun parseUpdateInfo(jsonText: String): AppUpdateInfo? {
        return try {
            // Malformed text, or a top-level value that is not an object, throws here and ends in
            // the catch, which returns null.
            val json = JSONObject(jsonText.trim())
            
            // Check for main version code field properties
            var versionCode = -1
            // Only the first key present is read. A later alias is ignored even when the first key
            // holds a value optInt can't read, which becomes -1.
            if (json.has("versionCode")) {
                versionCode = json.optInt("versionCode", -1)
            } else if (json.has("latestVersionCode")) {
                versionCode = json.optInt("latestVersionCode", -1)
            } else if (json.has("version_code")) {
                versionCode = json.optInt("version_code", -1)
            } else if (json.has("build")) {
                versionCode = json.optInt("build", -1)
            }

            // This also rejects 0, so "versionCode": 0 reaches checkForUpdate as an invalid
            // manifest format.
            if (versionCode <= 0) return null // Invalid if missing version/build

            // Parse Version Name
            val versionName = when {
                // A name that is present but blank also falls back, so code 7 with versionName ""
                // becomes "v7".
                json.has("versionName") -> json.optString("versionName")
                json.has("latestVersionName") -> json.optString("latestVersionName")
                json.has("version_name") -> json.optString("version_name")
                json.has("version") -> json.optString("version")
                else -> "v$versionCode"
            }.takeIf { it.isNotBlank() } ?: "v$versionCode"

            // Parse Download URL
            val updateUrl = when {
                json.has("updateUrl") -> json.optString("updateUrl")
                json.has("apkUrl") -> json.optString("apkUrl")
                json.has("downloadUrl") -> json.optString("downloadUrl")
                json.has("url") -> json.optString("url")
                else -> BrowserConstants.DEFAULT_URL
            }.takeIf { it.isNotBlank() } ?: BrowserConstants.DEFAULT_URL

            // Force update property (defaults to true)
            val forceUpdate = when {
                // A flag that is missing or can't be read defaults to true, so forceUpdate is
                // false only when the manifest says false.
                json.has("forceUpdate") -> json.optBoolean("forceUpdate", true)
                json.has("required") -> json.optBoolean("required", true)
                json.has("mandatory") -> json.optBoolean("mandatory", true)
                else -> true
            }

            // Update Message
            val message = when {
                json.has("message") -> json.optString("message")
                json.has("releaseNotes") -> json.optString("releaseNotes")
                json.has("description") -> json.optString("description")
                else -> ""
            }.takeIf { it.isNotBlank() } 
             ?: "A new version ($versionName) of ${BrowserConstants.APP_DISPLAY_NAME} is available. Please update to continue."

            AppUpdateInfo(
                latestVersionCode = versionCode,
                latestVersionName = versionName,
                updateUrl = updateUrl,
                forceUpdate = forceUpdate,
                message = message
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Makes one blocking GET and returns the body text, or a failure that holds the exception;
     * callers must run it off the main thread, as checkForUpdate does on Dispatchers.IO.
     */
    private fun fetchUpdateJson(endpoint: String): Result<String> {
        var connection: HttpURLConnection? = null
        return try {
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cache-Control", "no-cache")
            connection = conn

            // Reading responseCode sends the request, so connect timeouts and network errors
            // surface here.
            val responseCode = conn.responseCode
            if (responseCode !in 200..299) {
                // A non-2xx status becomes a failure whose message, e.g. "HTTP 404",
                // checkForUpdate keeps as its error text.
                throw IllegalStateException("HTTP $responseCode")
            }

            Result.success(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            try {
                // Errors while disconnecting are ignored so they can't replace the result already
                // returned.
                connection?.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Opens the updateUrl in an external app.
     */
    fun launchUpdateUrl(context: Context, updateUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
            // Android requires this flag when the context is not an Activity, for example an
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // No app could handle the link
            Toast.makeText(context, "Unable to open update link", Toast.LENGTH_SHORT).show()
        }
    }
}
