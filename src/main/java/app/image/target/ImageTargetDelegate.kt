package app.image.target

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import app.image.EventListener
import app.image.memory.NoOpReferenceCounter
import app.image.memory.ReferenceCounter
import app.image.request.ErrorResult
import app.image.request.SuccessResult
import app.image.transition.TransitionStrategy
import app.image.transition.TransitionTarget
import app.image.util.Logger
import app.image.util.cacheReplacer
import app.image.view.ViewTarget

/**
 * A [TargetDelegate] that updates a [ViewTarget].
 *
 * @param target The [ViewTarget] to update.
 */
class ImageTargetDelegate(
    override val target: ViewTarget<*>,
    private val referenceCounter: ReferenceCounter,
    private val eventListener: EventListener,
    private val logger: Logger?
) : TargetDelegate() {

    /**
     * With no-op counting only the view is cleared; otherwise null goes through retain and
     * release, so nothing is incremented and the replacer receives null.
     */
    override fun clear() {
        if (referenceCounter is NoOpReferenceCounter) {
            target.onClear()
        } else {
            retainBitmap(null)
            target.onClear()
            releaseBitmap(null)
        }
    }

    override fun onStart(placeholder: Drawable?, cached: Bitmap?) {
        if (referenceCounter is NoOpReferenceCounter) {
            target.onStart(placeholder)
        } else {
            // The same order is used in every callback: increment the new bitmap first, update the
            // view, then pass it to the replacer and decrement the bitmap it replaced.
            retainBitmap(cached)
            target.onStart(placeholder)
            releaseBitmap(cached)
        }
    }

    override suspend fun onSuccess(result: SuccessResult) {
        val isNoOp = referenceCounter is NoOpReferenceCounter
        // Only a BitmapDrawable result yields a bitmap to count; other drawables give null, so
        // both count changes do nothing.
        val bitmap = (result.image as? BitmapDrawable)?.bitmap
        if (!isNoOp) retainBitmap(bitmap)

        // The local copy lets the when below smart-cast target to TransitionTarget.
        val target = target
        val transition = result.request.transition
        if (transition != TransitionStrategy.NONE) {
            when (target) {
                is TransitionTarget -> {
                    eventListener.onTransitionStart(result.request)
                    // If the transition throws, onTransitionEnd is not reported and releaseBitmap
                    // at the end is skipped.
                    transition.transition(target, result)
                    eventListener.onTransitionEnd(result.request)
                }
                else -> {
                    // Logged only when both the request and this delegate have a logger and debug
                    // output is enabled; the image is still shown, just without the transition.
                    if (result.request.parameters.logger != null && logger != null && logger.level <= Log.DEBUG) {
                        logger.log(
                            "TargetDelegate",
                            Log.DEBUG,
                            "Ignoring '$transition' as '$target' does not implement coil.transition.TransitionTarget.",
                            null
                        )
                    }
                    target.onSuccess(result.image)
                }
            }
        } else {
            target.onSuccess(result.image)
        }

        if (!isNoOp) releaseBitmap(bitmap)
    }

    override suspend fun onErrorResult(result: ErrorResult) {
        val isNoOp = referenceCounter is NoOpReferenceCounter
        // Error results carry no bitmap to count, so release and retain both pass null.
        if (!isNoOp) retainBitmap(null)

        val target = target
        val transition = result.request.transition
        if (transition != TransitionStrategy.NONE) {
            when (target) {
                is TransitionTarget -> {
                    eventListener.onTransitionStart(result.request)
                    transition.transition(target, result)
                    eventListener.onTransitionEnd(result.request)
                }
                else -> {
                    if (result.request.parameters.logger != null && logger != null && logger.level <= Log.DEBUG) {
                        logger.log(
                            "TargetDelegate",
                            Log.DEBUG,
                            "Ignoring '$transition' as '$target' does not implement coil.transition.TransitionTarget.",
                            null
                        )
                    }
                    target.onError(result.image)
                }
            }
        } else {
            target.onError(result.image)
        }

        if (!isNoOp) releaseBitmap(null)
    }

    /** Hands [bitmap] to the view's replacer and decrements the count of the bitmap it returns (the one it replaced), if any. */
    private fun releaseBitmap(bitmap: Bitmap?) {
        // The replacer is keyed by this delegate; the bitmap it returns, not the argument, is the
        // one counted.
        val oldBitmap = target.view.cacheReplacer.replace(this, bitmap)
        if (oldBitmap != null) {
            referenceCounter.decrement(oldBitmap)
        }
    }

    /** Increments the reference count for [bitmap], if there is one. */
    private fun retainBitmap(bitmap: Bitmap?) {
        if (bitmap != null) referenceCounter.increment(bitmap)
    }
}
