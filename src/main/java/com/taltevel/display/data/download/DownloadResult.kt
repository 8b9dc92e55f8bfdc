package com.taltevel.display.data.download

/**
 * Either a downloaded file's local path and SHA-256 hash, or a failure message.
 */
sealed class DownloadResult {
    data class Success(val localPath: String, val sha256: String) : DownloadResult()
    data class Failure(val message: String) : DownloadResult()
}
