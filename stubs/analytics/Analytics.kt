// Stand-in for the analytics service behind Core.analytics: events only go to the log.
package analytics

import android.os.Bundle
import timber.log.Timber

object Analytics {
    fun logEvent(name: String, bundle: Bundle) {
        Timber.i("event %s {%s}", name, bundle.keySet().joinToString { "$it=${bundle.get(it)}" })
    }
}
