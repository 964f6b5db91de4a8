package com.mirorix.malus.tv.update

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.network.ApiClient
import com.mirorix.malus.tv.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * Shows an offered update and, on the button, downloads its APK into the cache and hands it to the
 * system installer. Started by UpdateChecker with the values in one Bundle under "update_info".
 */
class UpdateActivity : FragmentActivity() {

    private val updateInfo by lazy {
        val args = requireNotNull(intent.getBundleExtra("update_info"))
        UpdateInfo(
            args.getString("version", ""),
            args.getString("intro", ""),
            args.getString("url", "")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        ActivityCompat.requireViewById<TextView>(this, R.id.updateVersionLabel).text = updateInfo.version
        ActivityCompat.requireViewById<TextView>(this, R.id.updateIntroLabel).text = updateInfo.intro
        val updateButton = ActivityCompat.requireViewById<View>(this, R.id.updateButton)
        updateButton.setOnClickListener { downloadAndInstall(it) }
    }

    private fun downloadAndInstall(button: View) {
        // Disabled while the download runs, so a second press cannot start another one.
        button.isEnabled = false
        lifecycleScope.launch {
            val apk = File(cacheDir, APK_FILE_NAME)
            try {
                withContext(Dispatchers.IO) { ApiClient.downloadFile(updateInfo.url, apk) }
                install(apk)
            } catch (e: IOException) {
                Logger.error(e)
                Toast.makeText(this@UpdateActivity, e.toString(), Toast.LENGTH_SHORT).show()
            }
            button.isEnabled = true
        }
    }

    /**
     * The installer reads the cached file through the app's FileProvider, since it cannot open
     * this app's cache directory itself.
     */
    private fun install(apk: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    companion object {
        private const val APK_FILE_NAME = "update.apk"
    }
}
