package unnamed

/** Debug mode: extra logs, and bidding prices are not passed on to the networks. */
object DebugConfig {
    @JvmField
    var isEnabled = false

    fun isDebug() = isEnabled
}
