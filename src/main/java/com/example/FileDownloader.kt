/*
 * Stores browser downloads, whether fetched over HTTP or handed over as a base64 or data: URL, in
 * the app's private downloads folder. Each save returns a content URI that can be granted to other
 * apps. Both public save paths switch to Dispatchers.IO and turn any thrown exception into a
 * failed Result. They share name cleaning through sanitizeFileName and the copy-and-share step in
 * save, whose running byte count downloadHttpFile turns into a percentage.
 */
package com.example

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves downloads into filesDir/downloads, the folder that res/xml/file_paths.xml shares through
 * the app's FileProvider.
 */
object FileDownloader {
    private const val DOWNLOAD_DIR = "downloads"
    /**
     * Matches backslash, slash, colon, *, ?, double quote, <, >, | and control characters.
     */
    private val ILLEGAL_CHARS = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    /**
     * URLUtil.guessFileName prefers the Content-Disposition filename and falls back to the URL
     * path. For example, a disposition of "r.pdf" gives "r.pdf", while ".../report" with
     * application/pdf gives "report.pdf".
     */
    fun resolveFileName(url: String, contentDisposition: String?, mimeType: String?): String =
        sanitizeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType)

    fun sanitizeFileName(name: String, mimeType: String?): String {
        // Slashes become underscores, so no name can point outside the downloads folder. Leading
        // dots are stripped, so ".." ends up blank and becomes "download". For example,
        // "a/b:c?.txt" gives "a_b_c_.txt".
        val clean = name.replace(ILLEGAL_CHARS, "_").trim().trimStart('.').ifBlank { "download" }
        val extension = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        // The MIME extension is added only when the cleaned name has no dot, so "  " with
        // application/pdf gives "download.pdf" and an existing extension is left alone.
        return if (extension == null || clean.contains('.')) clean else "$clean.$extension"
    }

    suspend fun downloadHttpFile(
        context: Context,
        url: String,
        referrerUrl: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        onProgress: (String, Int) -> Unit
    ): Result<DownloadResult> = withContext(Dispatchers.IO) {
        runCatching {
            // Only http and https URLs yield an HttpURLConnection; any other scheme fails this
            // cast, and runCatching turns that into a failed Result.
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                referrerUrl?.let { conn.setRequestProperty("Referer", it) }
                userAgent?.let { conn.setRequestProperty("User-Agent", it) }
                // Reading responseCode sends the request, so the Referer and User-Agent headers
                // must be set before this line.
                val code = conn.responseCode
                // A non-2xx status throws IllegalStateException with "HTTP 404"-style text, which
                // becomes the failure reason shown in the banner.
                check(code in 200..299) { "HTTP $code" }
                // A header of "text/plain; charset=utf-8" yields "text/plain". Without a passed-in
                // or header type the file is treated as application/octet-stream.
                val type = mimeType ?: conn.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream"
                val fileName = resolveFileName(url, contentDisposition, type)
                val length = conn.contentLengthLong
                save(context, fileName, type, conn.inputStream) { done ->
                    onProgress(fileName, if (length > 0) (done * 100 / length).toInt() else -1)
                }
            } finally {
                // The finally disconnects even when the status check or the copy throws.
                conn.disconnect()
            }
        }
    }

    suspend fun saveBase64Data(
        context: Context,
        dataUrlOrBase64: String,
        suggestedFileName: String?,
        mimeType: String?
    ): Result<DownloadResult> = withContext(Dispatchers.IO) {
        runCatching {
            // data:[<type>][;base64],<data>; the URI's own type wins over the one passed in.
            val isDataUri = dataUrlOrBase64.startsWith("data:", ignoreCase = true)
            // For "data:text/plain;base64,aGVsbG8=", substring(5) drops "data:" and the type read
            // is "text/plain". A data URI without a type gives a blank string, so the passed-in
            // mimeType is used instead.
            val uriType = if (isDataUri) dataUrlOrBase64.substring(5).substringBefore(',').substringBefore(';') else ""
            val type = uriType.ifBlank { mimeType ?: "application/octet-stream" }
            // java.util.Base64's basic decoder rejects characters outside the base64 alphabet with
            // IllegalArgumentException, which becomes a failed Result.
            val bytes = Base64.getDecoder().decode(if (isDataUri) dataUrlOrBase64.substringAfter(',') else dataUrlOrBase64.trim())
            // With no suggested name the file is called "document" plus the type's extension.
            // Decoded bytes report no progress.
            save(context, sanitizeFileName(suggestedFileName ?: "document", type), type, bytes.inputStream()) {}
        }
    }

    private fun save(context: Context, fileName: String, mimeType: String, input: InputStream, onBytes: (Long) -> Unit): DownloadResult {
        // mkdirs creates the folder on first use. outputStream truncates an existing file, so a
        // download with the same name replaces the earlier one.
        val file = File(File(context.filesDir, DOWNLOAD_DIR).apply { mkdirs() }, fileName)
        // use closes both streams even when a read or write throws, including the HTTP
        // connection's input stream.
        input.use { source ->
            file.outputStream().use { sink ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var done = 0L
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    done += read
                    onBytes(done)
                }
            }
        }
        // getUriForFile throws IllegalArgumentException if no provider with this authority is
        // registered or the file lies outside its configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return DownloadResult(uri = uri, fileName = fileName, mimeType = mimeType)
    }
}
