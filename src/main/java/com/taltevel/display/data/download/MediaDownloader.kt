package com.taltevel.display.data.download

import com.taltevel.display.data.remote.dto.PlaylistItemDto
import java.io.File
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class MediaDownloader(
    private val client: OkHttpClient,
    private val mediaDir: File,
) {

    /**
     * Streams the item into mediaDir/<walkerId>/. A failure leaves no partial file behind.
     */
    suspend fun downloadItem(
        walkerId: String,
        item: PlaylistItemDto,
        url: String,
        expectedSha256: String?,
    ): DownloadResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        var file: File? = null
        try {
            val dir = File(mediaDir, walkerId).apply { mkdirs() }
            // Item ids may repeat within a playlist, so each download gets its own file name; the
            // URL's extension is kept because players pick decoders partly by it.
            val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            val target = File.createTempFile("item_${item.resolvedId()}_", if (extension.isEmpty()) ".bin" else ".$extension", dir)
            file = target
            val result = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@use DownloadResult.Failure("Download non riuscito (HTTP ${response.code})")
                }
                // The digest is computed while streaming, so the file is not read a second time.
                val digest = MessageDigest.getInstance("SHA-256")
                DigestInputStream(response.body!!.byteStream(), digest).use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                if (expectedSha256 != null && !expectedSha256.equals(sha256, ignoreCase = true)) {
                    DownloadResult.Failure("Checksum non valido per l'elemento ${item.resolvedId()}")
                } else {
                    DownloadResult.Success(target.absolutePath, sha256)
                }
            }
            if (result is DownloadResult.Failure) target.delete()
            result
        } catch (e: IOException) {
            file?.delete()
            DownloadResult.Failure("Errore di download: ${e.message}")
        }
    }

    /** Deletes the walker's media files, all but those whose paths are in keep. */
    fun deleteWalkerMedia(walkerId: String, keep: Collection<String>) {
        File(mediaDir, walkerId).listFiles()?.filter { it.absolutePath !in keep }?.forEach { it.delete() }
    }
}
