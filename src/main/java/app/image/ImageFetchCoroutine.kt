/*
 * Binds a request to a loader so invoking this suspends and returns the loader's result.
 */
package app.image

import app.loader.ImageLoader
import app.request.ImageRequest
import app.request.ImageResult

class ImageFetchCoroutine(
    private val loader: ImageLoader,
    private val request: ImageRequest
) {
    suspend operator fun invoke(): ImageResult {
        return loader.execute(this.request)
    }
}
