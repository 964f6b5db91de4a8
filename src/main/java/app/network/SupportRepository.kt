package app.network

import app.core.JsonProvider
import app.core.LogFiles
import app.logging.Logger
import app.settings.AppSettings
import com.mirorix.malus.plugin.misc.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object SupportRepository {

    suspend fun fetchQrCode(log: String): ApiResult<ApiData<String>> = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("mode", AppSettings.instance.mode())
            put("log", log)
        }
        try {
            val response = ApiClient.postJson("api/qrcode", body)
            ApiResult.Success(
                JsonProvider.instance.json.decodeFromString(
                    ApiData.serializer(String.serializer()),
                    response
                )
            )
        } catch (e: Throwable) {
            // Any failure, including bad JSON in the response, is returned as a Failure instead of
            // being thrown.
            ApiResult.Failure(e)
        }
    }

    suspend fun postSupportFile(): ApiResult<ApiData<String>> = withContext(Dispatchers.IO) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // The zipped log directory is attached only if it could be written
        if (zipLogs()) {
            val zipFile = LogFiles.instance.zipFile()
            builder.addFormDataPart(
                "attachments",
                zipFile.name,
                zipFile.asRequestBody("application/zip".toMediaType())
            )
        }
        // This log file is attached on its own as plain text, not taken from the zip.
        val envelopedFile = LogFiles.instance.fileFor(AppSettings.instance.logFileName())
        if (envelopedFile.exists()) {
            builder.addFormDataPart(
                "attachments",
                envelopedFile.name,
                envelopedFile.asRequestBody("text/plain".toMediaType())
            )
        }
        // With no zip and no log file the form has no parts; whether building that throws is left
        // to the library.
        val requestBody = builder.build()
        try {
            val response = ApiClient.postRequest("api/postSupportFile", requestBody)
            ApiResult.Success(
                JsonProvider.instance.json.decodeFromString(
                    ApiData.serializer(String.serializer()),
                    response
                )
            )
        } catch (e: Throwable) {
            ApiResult.Failure(e)
        }
    }

    fun hasLogs(): Boolean {
        // A null listing, meaning the directory is missing or unreadable, counts as no files.
        val hasDirFiles = LogFiles.instance.logDir().listFiles()?.isNotEmpty() == true
        val hasOutputFile = LogFiles.instance.fileFor(AppSettings.instance.logFileName()).exists()
        return hasDirFiles || hasOutputFile
    }

    // Packs every file of the log directory into the zip file; false if writing failed
    private fun zipLogs(): Boolean {
        // Any zip left from an earlier send is removed first, so a failed write never leaves an
        // old archive behind to be uploaded.
        if (LogFiles.instance.zipFile().exists()) LogFiles.instance.zipFile().delete()
        try {
            ZipOutputStream(
                BufferedOutputStream(
                    FileOutputStream(LogFiles.instance.zipFile()),
                    8192
                )
            ).use { output ->
                val inputFiles =
                    LogFiles.instance.logDir().listFiles() ?: return true
                for (logFile in inputFiles) {
                    // Entries are named by file name only, so the archive is flat; subdirectories
                    // in the log directory would fail on read and make the whole zip count as
                    // failed.
                    val entry = ZipEntry(logFile.name)
                    output.putNextEntry(entry)
                    BufferedInputStream(FileInputStream(logFile), 8192).use { input ->
                        input.copyTo(output, 1024)
                    }
                    output.closeEntry()
                }
            }
            return true
        } catch (e: Exception) {
            // Any read or write error drops only the zip attachment; the separate log file can
            // still be sent.
            Logger.instance.logError(e)
            return false
        }
    }
}
