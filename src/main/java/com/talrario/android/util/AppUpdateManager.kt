/*
 * Runs an in-app APK self-update: a backend check publishes an available release, a background
 * coroutine streams the APK into the app's external downloads directory, an optional SHA-256 check
 * gates it, and an install intent passes it to the system installer. Every outcome is published
 * through one StateFlow that UI code observes. The coroutine, cancelDownload and installUpdate
 * share downloadedApk, expectedSha256 and the cancelled flag, so installUpdate needs a prior
 * downloadAndInstall in this instance.
 */
package com.talrario.android.util

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.talrario.android.BuildConfig
import com.talrario.android.R
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Manages APK self-update: check version → download → SHA-256 verify → install.
 *
 * State machine:
 *   Idle → Checking → Available/UpToDate/Idle
 *   Available → Downloading → ReadyToInstall
 *   Downloading → cancelled (user) → Idle
 *   Downloading → Error
 */
@Singleton
class AppUpdateManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: TalrarioApi
) {
    companion object {
        private const val TAG = "AppUpdateManager"
        /**
         * FileProvider.getUriForFile throws if no provider is registered under this authority,
         * which installUpdate turns into an Error state.
         */
        private const val FILE_PROVIDER_AUTHORITY = "com.talrario.android.iran.fileprovider"
        /**
         * Shared by the download loop and the hash pass, so each read moves at most 65536 bytes.
         */
        private const val BUFFER_SIZE = 65536 // 64KB chunks
    }

    sealed class UpdateState {
        object Idle : UpdateState()
        object Checking : UpdateState()
        object UpToDate : UpdateState()
        data class Available(
            val version: String,
            val versionCode: Int,
            val downloadUrl: String,
            val changelog: String,
            val sha256: String? = null
        ) : UpdateState()
        /**
         * progressPercent starts at 0, stays within 0..99 while bytes arrive with a known length,
         * and reaches 100 only after the stream ends uncancelled.
         */
        data class Downloading(val progressPercent: Int) : UpdateState()
        object ReadyToInstall : UpdateState()
        data class Error(val message: String) : UpdateState()
    }

    /**
     * Public methods report their outcome only by replacing this value, never by a return value or
     * a thrown exception.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed download from cancelling the scope, so later downloads can
     * still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var downloadedApk: File? = null
    private var expectedSha256: String? = null
    /**
     * Volatile because cancelDownload writes it on the caller's thread while the read loop polls
     * it on an IO thread.
     */
    @Volatile private var cancelled = false
    private var downloadJob: kotlinx.coroutines.Job? = null

    /** OkHttp client for downloads with long timeouts. */
    private val downloadClient: OkHttpClient by lazy {
        // OkHttp applies the read timeout to each read, not to the whole transfer, so a large APK
        // on a slow link may take longer in total.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Check with the backend for a newer APK version.
     */
    suspend fun checkForUpdate() {
        _state.value = UpdateState.Checking
        try {
            val response = api.checkAndroidUpdate(BuildConfig.VERSION_NAME)
            val data = response.data
            // A blank URL or a null payload is treated as up to date, since there would be nothing
            // to download.
            if (data != null && data.updateAvailable && data.downloadUrl.isNotBlank()) {
                Log.i(TAG, "Update available: ${data.version}")
                _state.value = UpdateState.Available(
                    version = data.version,
                    versionCode = data.versionCode,
                    downloadUrl = data.downloadUrl,
                    changelog = data.changelog ?: "",
                    sha256 = data.sha256
                )
            } else {
                Log.i(TAG, "App is up to date")
                _state.value = UpdateState.UpToDate
            }
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed: ${e.message}")
            // A failed check returns to Idle rather than Error, so no message is shown and the
            // check can be retried.
            _state.value = UpdateState.Idle
        }
    }

    /**
     * Download APK from the given URL and verify SHA-256; on success the state
     * becomes [UpdateState.ReadyToInstall].
     * Stops the VPN tunnel first.
     *
     * Progress updates are throttled to ~50ms.
     * Errors during download are caught and reported as Error state.
     */
    fun downloadAndInstall(downloadUrl: String, version: String, sha256: String? = null) {
        // Read later by verifySha256 inside the coroutine; clearing cancelled lets a download
        // start after an earlier cancel.
        expectedSha256 = sha256
        cancelled = false

        // 1. Stop VPN tunnel before downloading
        try {
            // The service class is resolved by name at runtime; if loading or starting fails, the
            // exception is only logged and the download still proceeds.
            val stopIntent = Intent(context, Class.forName("com.talrario.android.service.VpnForegroundService"))
            stopIntent.action = "com.talrario.android.ACTION_DISCONNECT"
            context.startService(stopIntent)
        } catch (e: Exception) {
            Log.w(TAG, "Could not stop VPN: ${e.message}")
        }

        // Set synchronously so observers switch to progress during the two-second pause before any
        // bytes arrive.
        _state.value = UpdateState.Downloading(0)

        downloadJob = scope.launch {
            // 2. Wait before starting the download
            kotlinx.coroutines.delay(2000)

            val destFile = File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "talrario-${version}.apk"
            )
            // A repeated download of the same version replaces the earlier file of that name.
            if (destFile.exists()) destFile.delete()
            // Recorded before the transfer so cancelDownload can delete a partial file and
            // installUpdate can find the finished one.
            downloadedApk = destFile

            try {
                // Returns normally both on completion and on cancellation, which is why the flag
                // is checked next.
                downloadWithProgress(downloadUrl, destFile)

                // Cancelled mid-way → bail out (state already set to Idle by cancelDownload)
                if (cancelled) return@launch

                // 3. Verify SHA-256 if provided
                if (!verifySha256(destFile)) return@launch

                Log.i(TAG, "Download complete: ${destFile.absolutePath} (${destFile.length() / 1024}KB)")
                _state.value = UpdateState.ReadyToInstall
            } catch (e: kotlinx.coroutines.CancellationException) {
                // User cancelled — clean up
                destFile.delete()
                // This handler precedes the generic one because CancellationException is itself an
                // Exception and would otherwise be reported as an Error.
                _state.value = UpdateState.Idle
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}", e)
                destFile.delete()
                _state.value = UpdateState.Error("Ошибка загрузки: ${e.message}")
            }
        }
    }

    /**
     * Streams the APK download, publishing throttled progress to [state].
     * Throws on network errors — caller must handle.
     * Checks [cancelled] before each read to allow user-initiated cancellation.
     */
    private suspend fun downloadWithProgress(url: String, destFile: File) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "TALRARIO-Android/${BuildConfig.VERSION_NAME}")
            .build()

        val response = downloadClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("HTTP ${response.code}: ${response.message}")
        }

        val body = response.body ?: throw Exception("Empty response body")
        val totalBytes = body.contentLength()
        // contentLength is -1 when the server sends no length; then only the final 100 is
        // published.
        val hasTotal = totalBytes > 0

        Log.i(TAG, "Downloading: $url (" + (if (hasTotal) "${totalBytes / 1024}KB" else "unknown size") + ")")

        var downloadedBytes = 0L
        var lastProgressUpdate = 0L
        val buffer = ByteArray(BUFFER_SIZE)

        body.byteStream().use { input ->
            FileOutputStream(destFile).use { output ->
                while (true) {
                    // Polled before every read, so a cancel takes effect after at most one
                    // blocking read.
                    if (cancelled) break // user cancelled
                    val bytesRead = input.read(buffer)
                    if (bytesRead == -1) break
                    output.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    val now = System.currentTimeMillis()
                    // lastProgressUpdate starts at 0, so the first chunk always publishes; later
                    // updates come at most every 50 ms.
                    if (hasTotal && (now - lastProgressUpdate >= 50)) {
                        // For example, 5,242,880 of 10,485,760 bytes gives 50; the cap at 99 keeps
                        // 100 for the end, even if the server sends more bytes than announced.
                        val percent = ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 99)
                        _state.value = UpdateState.Downloading(percent)
                        lastProgressUpdate = now
                    }
                }
            }
        }

        // If cancelled mid-download → delete partial file, no exception
        if (cancelled) {
            destFile.delete()
            return@withContext
        }

        _state.value = UpdateState.Downloading(100)
    }

    /**
     * Verify the downloaded APK file's SHA-256 hash against the expected value.
     * @return true if verification passed (or skipped), false if hash mismatch
     */
    private fun verifySha256(apkFile: File): Boolean {
        val expected = expectedSha256
        // A null or blank hash counts as a pass, so the caller proceeds to ReadyToInstall.
        if (expected.isNullOrBlank()) {
            Log.w(TAG, "No SHA-256 from server, skipping integrity check")
            return true
        }

        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BUFFER_SIZE)
            BufferedInputStream(apkFile.inputStream(), BUFFER_SIZE).use { input ->
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }

            // Each byte becomes two lowercase hex digits, 64 characters in all; the
            // case-insensitive comparison also accepts an uppercase server hash.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            if (actualHash.equals(expected, ignoreCase = true)) {
                Log.i(TAG, "SHA-256 verified OK")
                return true
            } else {
                Log.e(TAG, "SHA-256 mismatch! Expected: $expected, Got: $actualHash")
                // The file is deleted and Error is set here, so the caller only has to return on
                // false.
                apkFile.delete()
                _state.value = UpdateState.Error("Ошибка проверки целостности APK")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "SHA-256 verification error: ${e.message}")
            apkFile.delete()
            _state.value = UpdateState.Error("Ошибка проверки: ${e.message}")
            return false
        }
    }

    /**
     * Cancel an in-progress download, delete the partial file and reset the state to Idle.
     */
    fun cancelDownload() {
        cancelled = true
        // The flag is set first because a blocking stream read does not observe coroutine
        // cancellation.
        downloadJob?.cancel()
        downloadJob = null
        downloadedApk?.delete()
        downloadedApk = null
        // Idle is set at once, which is why the coroutine returns without touching state when it
        // sees cancelled.
        _state.value = UpdateState.Idle
        Log.i(TAG, "Download cancelled by user")
    }

    /**
     * Launch the APK installation intent via FileProvider.
     */
    fun installUpdate() {
        // Without a download recorded in this instance there is no file to hand over, so an Error
        // is published instead.
        val apk = downloadedApk ?: run {
            _state.value = UpdateState.Error("APK файл не найден")
            return
        }
        try {
            val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because context is the application context, not an Activity;
                // the read grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Install failed: ${e.message}")
            _state.value = UpdateState.Error(context.getString(R.string.install_error, e.message ?: ""))
        }
    }
}
