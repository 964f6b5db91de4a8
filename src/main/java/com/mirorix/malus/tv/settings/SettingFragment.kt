/*
 * Builds the settings screen: an auto-start toggle, an update check, a diagnosis page, the privacy
 * notice, feedback and logout. Logout only sends a local "user_logout" broadcast. Feedback runs in
 * a coroutine on the main thread. When logs exist, it uploads a support file behind a progress
 * dialog and passes the returned instance id to sendFeedback. With no logs, it calls sendFeedback
 * straight away with an empty id. sendFeedback fetches a QR code and opens the feedback notice
 * screen with it. Non-zero response codes and failures from either request are reported through
 * the logger or a printed stack trace, plus a short toast.
 */
package com.mirorix.malus.tv.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.browser.BrowserActivity
import ui.binding.SettingBinding
import com.mirorix.malus.tv.misc.BootReceiver
import com.mirorix.malus.tv.misc.ProgressDialog
import com.mirorix.malus.tv.notice.NoticeActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.network.ApiResult
import app.network.SupportRepository

import settings.Settings

import logging.Logger

import ui.applyFocusEffect

import app.update.UpdateChecker

import viewbinding.viewBinding

class SettingFragment : Fragment(R.layout.fragment_setting) {

    private val binding: SettingBinding by viewBinding(SettingBinding::bind)

    private fun setupButtons() {
        with(binding) {
            settingAutoStartButton.applyFocusEffect()
            settingUpgradeButton.applyFocusEffect()
            settingPrivacyButton.applyFocusEffect()
            settingFeedbackButton.applyFocusEffect()
            settingLogoutButton.applyFocusEffect()
            // The stored value is applied before the listener is attached, so restoring it neither
            // calls BootReceiver.setEnabled nor writes the setting back.
            settingAutoStartButton.isChecked = Settings.autoStartEnabled()
            // Each toggle updates the receiver state and the stored preference together, which
            // keeps the two in step for the next launch.
            settingAutoStartButton.setOnCheckedChangeListener { button, isChecked ->
                BootReceiver.setEnabled(isChecked)
                Settings.setAutoStartEnabled(isChecked)
            }
            settingUpgradeButton.setOnClickListener {
                UpdateChecker.checkForUpdate(requireActivity())
            }
            settingDiagnosisButton.setOnClickListener {
                val context = requireContext()
                // Opens a fixed diagnosis page in the in-app browser activity.
                startActivity(
                    BrowserActivity.createIntent(
                        context, "https://service.example/app/check"
                    )
                )
            }
            settingPrivacyButton.setOnClickListener {
                val context = requireContext()
                startActivity(NoticeActivity.createPrivacyIntent(context))
            }
            settingFeedbackButton.setOnClickListener {
                showFeedbackDialog()
            }
            settingLogoutButton.setOnClickListener {
                // The broadcast goes through the application context. Nothing is cleared here;
                // logging out is left to whoever receives "user_logout".
                context?.let {
                    val broadcaster = LocalBroadcastManager.getInstance(it.applicationContext)
                    broadcaster.sendBroadcast(Intent().apply {
                        action = "user_logout"
                    })
                }
            }
        }
    }

    private fun showFeedbackDialog() {
        // A dialog is created on every click but is shown only when there are logs to upload.
        val dialog = ProgressDialog(
            getString(R.string.feedback_processing)
        )
        // Runs on the main dispatcher because the dialog, toasts and activity launches all touch
        // the UI.
        lifecycleScope.launch(Dispatchers.Main) {
            // Nothing to upload first: send the feedback right away without the progress dialog
            if (!SupportRepository.hasLogs()) {
                sendFeedback()
                return@launch
            }
            dialog.showOnce(parentFragmentManager)
            when (val result = SupportRepository.postSupportFile()) {
                is ApiResult.Success -> {
                    if (result.value.code == 0) {
                        val instanceId = result.value.data
                        // Without an instance id the feedback is sent as if no diagnostics were
                        // uploaded.
                        if (instanceId != null) {
                            sendFeedback(instanceId)
                        } else {
                            sendFeedback()
                        }
                    } else {
                        // With a non-zero code, no feedback is sent. The error is logged and
                        // shown, and the dialog is still dismissed below.
                        result.value.error?.let {
                            Logger.error(it)
                            Toast.makeText(requireContext(), it.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                is ApiResult.Failure -> {
                    // A failed request prints its stack trace instead of going to the logger, then
                    // shows the generic feedback_failed message.
                    result.error.printStackTrace()
                    Toast.makeText(
                        requireContext(), R.string.feedback_failed, Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Every branch of the when reaches this line. The no-logs path returned before the
            // dialog was shown, so it has nothing to dismiss.
            dialog.dismiss()
        }
    }

    /**
     * The empty default is sent as the log parameter when there is no uploaded support file to
     * reference.
     */
    private suspend fun sendFeedback(instanceId: String = "") {
        when (val result = SupportRepository.fetchQrCode(log = instanceId)) {
            is ApiResult.Success -> {
                // As with the upload, only code 0 opens the feedback screen.
                if (result.value.code == 0) {
                    val qrcode = result.value.data
                    // A null qrcode is silently ignored: no screen opens and no message is
                    // shown.
                    if (qrcode != null) {
                        startActivity(
                            NoticeActivity.createFeedbackIntent(
                                requireContext(), qrcode
                            )
                        )
                    }
                } else {
                    // A non-zero code without an error object produces neither a log entry nor a
                    // toast.
                    result.value.error?.let {
                        Logger.error(it)
                        Toast.makeText(requireContext(), it.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            is ApiResult.Failure -> {
                // A request failure is handled the same way as a failed upload: printed stack
                // trace and the feedback_failed toast.
                result.error.printStackTrace()
                Toast.makeText(
                    requireContext(), R.string.feedback_failed, Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All click and toggle listeners are attached once per view creation.
        setupButtons()
    }

}
