// Stand-in for the ad service that BrowserActivity.parseAdInfo asks for a page's ads: none runs here.
package ads

import kotlinx.serialization.json.JsonElement
import timber.log.Timber

object AdInfoLoader {
    /** The ads for [position] of the page's [info], asked with [token]; with no ad service there are none. */
    suspend fun load(token: String, position: Int, info: String): List<JsonElement> {
        Timber.d("no ad service: no ads for position %d", position)
        return emptyList()
    }
}
