package de.telneria.android

internal sealed interface BatteryUsage {
    companion object {
        internal fun get(isIgnoringOptimizations: Boolean, isBackgroundRestricted: Boolean): BatteryUsage =
            when {
                isIgnoringOptimizations && !isBackgroundRestricted -> Unrestricted
                !isIgnoringOptimizations && !isBackgroundRestricted -> Optimized
                !isIgnoringOptimizations && isBackgroundRestricted -> Restricted

                // This combination would mean that
                // battery optimizations are off
                // and at the same time background use is restricted
                else -> Other
            }
    }

    data object Unrestricted : BatteryUsage
    data object Optimized : BatteryUsage
    data object Restricted : BatteryUsage
    data object Other : BatteryUsage
}
