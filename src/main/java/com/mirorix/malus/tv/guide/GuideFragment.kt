/*
 * Signs a TV in by code: a four-digit code is shown as text and as a QR image fetched from the
 * login repository, then the same code is polled every three seconds until the server returns a
 * user. That user is stored before moving to MainActivity. currentCode is the state both paths
 * share, so a code refreshed by the poll is used by the next check and shown on screen.
 */
package com.mirorix.malus.tv.guide

import app.session.AccountManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.imageLoader
import coil.request.ImageRequest
import com.mirorix.malus.tv.R
import ui.binding.GuideBinding
import com.mirorix.malus.tv.main.MainActivity
import java.security.SecureRandom
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import app.tv.login.TvLoginRepository
import app.network.ApiResult
import viewbinding.viewBinding

class GuideFragment : Fragment(R.layout.fragment_guide) {
    private val binding by viewBinding(GuideBinding::bind)
    private var currentCode: String = generateCode()

    /**
     * nextInt(9999) yields 0 to 9998, padded to four digits, so 42 becomes "0042".
     */
    private fun generateCode(): String {
        // 生成4位随机验证码
        return String.format("%04d", SecureRandom().nextInt(9999))
    }

    private fun navigateToMain() {
        val activity = requireActivity()
        startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    /**
     * Each retry is a recursive call after a three second delay, so polling ends only when a user
     * is stored or when lifecycleScope cancels the coroutine.
     */
    private suspend fun pollForLogin() {
        when (val result = TvLoginRepository.checkLoginByCode(currentCode)) {
            is ApiResult.Success -> {
                if (result.value.code == 0) {
                    // A success with code 0 but no data is treated as not yet confirmed and is
                    // polled again.
                    result.value.data?.let { user ->
                        AccountManager.getInstance().setUser(user)
                        navigateToMain()
                        return
                    }
                    // 用户数据为空，继续轮询
                    delay(3000)
                    pollForLogin()
                } else {
                    // 处理各种错误状态
                    result.value.error?.let { error ->
                        when (error.reason) {
                            // Reason 11009 swaps in a fresh code and QR image; every other error
                            // reason just waits and polls again with the current code.
                            11009 -> {
                                // 刷新验证码
                                updateCode(generateCode())
                                Toast.makeText(requireContext(), R.string.guide_refresh_code, Toast.LENGTH_SHORT).show()
                            }

                            else -> {
                            } // 其他错误继续轮询
                        }
                    }
                    delay(3000)
                    pollForLogin()
                }
            }

            is ApiResult.Failure -> {
                Logger.error(result.error)
                delay(3000)
                pollForLogin()
            }
        }
    }

    /**
     * Ignores a code equal to the current one, so the same QR request is not repeated; currentCode
     * is read again by each poll.
     */
    private fun updateCode(newCode: String) {
        if (currentCode == newCode) {
            return
        }
        loadQrCode(newCode)
        currentCode = newCode
    }

    private fun showCurrentCode() {
        loadQrCode(currentCode)
    }

    private fun startPolling() {
        lifecycleScope.launch {
            // The first check waits like the others, so that api/qrcode has registered the code.
            delay(3000)
            pollForLogin()
        }
    }

    private fun loadQrCode(code: String) {
        lifecycleScope.launch {
            binding.guideCodeLabel.text = code
            when (val result = TvLoginRepository.fetchQrCode(code)) {
                is ApiResult.Success -> {
                    if (result.value.code == 0) {
                        result.value.data?.let { base64 ->
                            val base64Data = base64.split(",").getOrNull(1) ?: return@let
                            val decodeBytes = Base64.decode(base64Data, Base64.DEFAULT)
                            // The decoded bitmap is handed to Coil as data, and its loader sets it
                            // on the image view.
                            val bitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.size)
                            binding.guideQrcodeImage.let {
                                val request = ImageRequest.Builder(it.context)
                                    .data(bitmap)
                                    .target(it)
                                    .build()
                                it.context.imageLoader.enqueue(request)
                            }
                        }
                    } else {
                        result.value.error?.let { Logger.error(it) }
                    }
                }

                is ApiResult.Failure -> {
                    Logger.error(result.error)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The terms check runs first, then the QR for the code chosen at construction is loaded
        // and polling begins.
        TvLoginRepository.showTermsIfNeeded(this)
        showCurrentCode()
        startPolling()
    }
}
