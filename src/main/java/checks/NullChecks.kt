package checks

import java.util.Objects

object NullChecks {
    /** Throws a NullPointerException when [value] is null. */
    @JvmStatic
    fun check(value: Any?) {
        Objects.requireNonNull(value)
    }
}
