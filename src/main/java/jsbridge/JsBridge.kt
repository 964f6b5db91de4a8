package jsbridge

import android.webkit.JavascriptInterface

/**
 * The object a WebView exposes to its pages; each call is forwarded to [iface]. Calls arrive on
 * the WebView's JavaScript thread, not the main thread.
 */
class JsBridge(private val iface: JsInterface) {

    @JavascriptInterface
    fun showAd() = iface.showAd()

    @JavascriptInterface
    fun openBrowser(url: String) = iface.openBrowser(url)

    @JavascriptInterface
    fun openWebView(url: String) = iface.openWebView(url)

    @JavascriptInterface
    fun getLog(callback: String) = iface.getLog(callback)

    @JavascriptInterface
    fun shareText(content: String) = iface.shareText(content)

    @JavascriptInterface
    fun getInfo(callback: String) = iface.getInfo(callback)

    @JavascriptInterface
    fun parseAdInfo(position: Int, info: String, token: String, callback: String) =
        iface.parseAdInfo(position, info, token, callback)

    @JavascriptInterface
    fun updateUser() = iface.updateUser()
}
