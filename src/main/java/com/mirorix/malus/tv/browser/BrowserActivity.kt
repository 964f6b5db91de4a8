/*
 * Shows one web page in a WebView and lets that page call back into the activity through a
 * JavaScript bridge. The launch URL arrives as an intent extra set by createIntent and is resolved
 * once. It is then loaded and kept as the origin that decides whether getInfo may hand out the
 * account token and uuid. The view and chrome clients drive the toolbar title and a progress bar
 * whose early range is bent by logScale. Bridge calls answer asynchronously by evaluating a
 * page-named callback with a JSON argument, after checking that name against CALLBACK_NAME.
 */
package com.mirorix.malus.tv.browser

import app.session.AccountManager
import ads.AdInfoLoader
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import ui.binding.ActivityBrowserBinding
import settings.Settings
import env.BuildFlags
import java.io.IOException
import jsbridge.JsBridge
import jsbridge.JsInterface
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import network.resolve
import viewbinding.viewBinding

class BrowserActivity : FragmentActivity(), JsInterface {

    private val binding by viewBinding(ActivityBrowserBinding::inflate)

    /**
     * Lazy, so the intent is read on first use; the !! throws if the activity was started without
     * the extra that createIntent sets, and the same resolved string later serves as the origin
     * base in isOriginOf.
     */
    private val url by lazy {
        val uri = intent.getStringExtra("url")!!.toUri()
        resolve(uri).toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setupWebView()
    }

    // Progress from 0 to 80 is mapped onto a logarithmic curve; higher values pass through
    private fun logScale(progress: Int): Int {
        val origin: Int
        val target: Int

        if (progress in 0..80) {
            origin = 0; target = 80
        } else {
            return progress
        }

        // For 10, ln 10 / 4.4 is about 0.523, times 80 gives 41; 50 gives 71 and 80 gives 79, so
        // the bar climbs fast early, while 81 and above return unchanged.
        val scale = (target - origin) * (Math.log(progress.toDouble()) / 4.4)

        return scale.toInt()
    }

    private fun setupWebView() {
        // A process-wide static switch, so remote inspection of every WebView in the app follows
        // the debug build flag.
        WebView.setWebContentsDebuggingEnabled(BuildFlags.Debug.isDebug())

        // The page reaches the bridge as the global object MalusApp; JsBridge is handed this
        // activity as its JsInterface.
        binding.browserWebView.addJavascriptInterface(JsBridge(this), "MalusApp")

        binding.browserWebView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning false from both overloads keeps every link navigation inside this
                // WebView instead of handing it elsewhere; the String overload is the older
                // deprecated form.
                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The bar is visible only between page start and page finish.
                binding.browserProgressBar.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.browserProgressBar.hide()
            }
        }

        binding.browserWebView.webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // setProgress with an animate flag exists only from API 24, so older devices jump
                // straight to the value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    binding.browserProgressBar.setProgress(logScale(newProgress), true)
                } else {
                    binding.browserProgressBar.setProgress(logScale(newProgress))
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                binding.toolbar.title = title
            }
        }

        binding.browserWebView.settings.apply {
            // JavaScript must be on for the bridge and the evaluated callbacks; DOM storage lets
            // pages use localStorage.
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        binding.browserWebView.loadUrl(url)
    }

    override fun onDestroy() {
        // Detached from the layout first so the WebView is out of the view tree when destroy
        // releases it.
        binding.rootLayout.removeView(binding.browserWebView)
        binding.browserWebView.destroy()

        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back steps through page history first and leaves the activity only when no earlier page
        // remains.
        if (binding.browserWebView.canGoBack()) {
            binding.browserWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun showAd() {

    }

    override fun openBrowser(url: String)  {

    }

    override fun openWebView(url: String)  {

    }

    override fun getLog(callback: String)  {

    }

    override fun shareText(content: String)  {

    }

    @Throws(IOException::class)
    override fun getInfo(callback: String) {
        // The page names its callback; anything but a plain function name is not answered.
        if (!callback.matches(CALLBACK_NAME)) return
        // Runs in lifecycleScope, so pending work is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            // Token and uuid go only to a page whose scheme, host and port match the launch URL; a
            // page that has navigated elsewhere gets mode, device and version alone.
            val sameOrigin = isOriginOf(binding.browserWebView.url)
            val jsonObject = buildJsonObject {
                put("data", buildJsonObject {
                    put("mode", if (Settings.isGame()) "game" else Settings.mode())
                    if (sameOrigin) {
                        put("token", AccountManager.getInstance().requireUser().token)
                        put("uuid", Settings.uuid())
                    }
                    put("device", Build.MODEL)
                    put("version", "5.0.1")
                })
            }

            // The callback name from the page (a plain function name) is called with the JSON
            // object as its only argument.
            binding.browserWebView.evaluateJavascript("$callback($jsonObject)", null)
        }
    }

    private fun isOriginOf(pageUrl: String?): Boolean {
        // A null page URL counts as foreign; Uri.getPort gives -1 when no port is written, so a
        // host with no port and the same host with :443 do not match.
        val page = pageUrl?.toUri() ?: return false
        val base = url.toUri()
        return page.scheme.equals(base.scheme, ignoreCase = true) &&
            page.host.equals(base.host, ignoreCase = true) &&
            page.port == base.port
    }

    override fun parseAdInfo(
        position: Int,
        info: String,
        token: String,
        callback: String
    ) {
        if (!callback.matches(CALLBACK_NAME)) return
        lifecycleScope.launch {
            // The returned elements are copied in order into the data array, and an empty result
            // still answers the callback, with an empty array.
            val jsonElements = AdInfoLoader.load(token, position, info)
            val jsonObject = buildJsonObject {
                put("data", buildJsonArray {
                    for (element in jsonElements) {
                        add(element)
                    }
                })
            }

            // Same answer shape as getInfo: the checked name is called with the JSON object as its
            // literal argument.
            binding.browserWebView.evaluateJavascript("$callback($jsonObject)", null)
        }
    }

    override fun updateUser() {

    }

    companion object {
        /**
         * Used with matches, which needs the whole string to fit, so onInfo passes while app.cb or
         * anything with parentheses is refused.
         */
        private val CALLBACK_NAME = Regex("[A-Za-z_$][A-Za-z0-9_$]*")

        fun createIntent(
            context: Context,
            url: String
        ): Intent {
            // The url extra set here is the one the lazy url property requires.
            return Intent(context, BrowserActivity::class.java)
                .apply {
                    putExtra("url", url)
                }
        }
    }
}
