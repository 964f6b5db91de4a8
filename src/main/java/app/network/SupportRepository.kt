/*
 * Sends support requests to the backend and wraps each reply in an ApiResult instead of letting
 * errors escape. The QR-code request posts the current mode and a caller-supplied log text as
 * JSON. The support-file upload builds one multipart form from two possible attachments: a freshly
 * rebuilt zip of the log directory and the standalone log file. Both suspend functions switch to
 * the IO dispatcher for their disk and network work and decode the reply as ApiData carrying a
 * String. hasLogs lets a caller check beforehand whether there is anything to upload.
 */
package app.network

import app.Core
import app.core.FileManager
import com.mirorix.malus.plugin.misc.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import settings.Settings

object SupportRepository {

    /**
     * Any Throwable from the post or from decoding becomes a Failure, so callers get a result
     * rather than an exception.
     */
    suspend fun fetchQrCode(log: String): ApiResult<ApiData<String>> = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("mode", Settings.mode())
            put("log", log)
        }
        try {
            val response = ApiClient.postJson("api/qrcode", body)
            ApiResult.Success(
                Core.json.decodeFromString(
                    ApiData.serializer(String.serializer()),
                    response
                )
            )
        } catch (e: Throwable) {
            ApiResult.Failure(e)
        }
    }

    /**
     * Both attachments go under the same form field name, "attachments", and are told apart by
     * their file names.
     */
    suspend fun postSupportFile(): ApiResult<ApiData<String>> = withContext(Dispatchers.IO) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // The zipped log directory is attached only if it could be written
        if (zipLogs()) {
            val zipFile = FileManager.zipFile()
            builder.addFormDataPart(
                "attachments",
                zipFile.name,
                zipFile.asRequestBody("application/zip".toMediaType())
            )
        }
        // The log file is checked on its own, apart from the zipped directory, and is attached as
        // plain text only when it exists.
        val coreLogFile = FileManager.fileFor(Settings.logFileName())
        if (coreLogFile.exists()) {
            builder.addFormDataPart(
                "attachments",
                coreLogFile.name,
                coreLogFile.asRequestBody("text/plain".toMediaType())
            )
        }
        val requestBody = builder.build()
        try {
            val response = ApiClient.postRequest("api/postSupportFile", requestBody)
            ApiResult.Success(
                Core.json.decodeFromString(
                    ApiData.serializer(String.serializer()),
                    response
                )
            )
        } catch (e: Throwable) {
            ApiResult.Failure(e)
        }
    }

    fun hasLogs(): Boolean {
        // listFiles gives null when the directory cannot be listed, and the comparison with true
        // counts that as having no files.
        val hasDirFiles = FileManager.logDir().listFiles()?.isNotEmpty() == true
        val hasOutputFile = FileManager.fileFor(Settings.logFileName()).exists()
        return hasDirFiles || hasOutputFile
    }

    // Packs every file of the log directory into the zip file; false if writing failed
    private fun zipLogs(): Boolean {
        // Any archive left from an earlier call is removed before a new one is written.
        if (FileManager.zipFile().exists()) FileManager.zipFile().delete()
        try {
            // use closes the stream even on the early return when listFiles gives null, which
            // leaves an empty archive that still counts as success.
            ZipOutputStream(
                BufferedOutputStream(
                    FileOutputStream(FileManager.zipFile()),
                    DEFAULT_BUFFER_SIZE
                )
            ).use { output ->
                val inputFiles =
                    FileManager.logDir().listFiles() ?: return true
                for (logFile in inputFiles) {
                    // Each entry takes the file's bare name, so the archive is flat.
                    val entry = ZipEntry(logFile.name)
                    output.putNextEntry(entry)
                    // The file is copied through buffered streams in 1024-byte chunks, and its
                    // input is closed before the entry is closed.
                    BufferedInputStream(FileInputStream(logFile), DEFAULT_BUFFER_SIZE).use { input ->
                        input.copyTo(output, 1024)
                    }
                    output.closeEntry()
                }
            }
            return true
        } catch (e: Exception) {
            Logger.error(e)
            return false
        }
    }
}
