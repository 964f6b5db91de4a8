package logging

import timber.log.Timber

object Logger {
    fun d(msg: String) {
        Timber.d(msg)
    }

    fun log(msg: String) {
        Timber.i(msg)
    }

    fun warn(msg: String) {
        Timber.w(msg)
    }

    fun error(msg: String) {
        Timber.e(msg)
    }

    fun error(t: Throwable) {
        Timber.e(t)
    }

    fun logException(t: Throwable) {
        Timber.e(t)
    }
}
