package jsbridge

/**
 * What a web page may ask of the app through [JsBridge]. `callback` names the page's JavaScript
 * function that receives the answer.
 */
interface JsInterface {
    fun showAd()

    fun openBrowser(url: String)

    fun openWebView(url: String)

    fun getLog(callback: String)

    fun shareText(content: String)

    fun getInfo(callback: String)

    fun parseAdInfo(position: Int, info: String, token: String, callback: String)

    fun updateUser()
}
