package app.analytics

/** App-wide analytics switch; Application turns it on once the SDK is activated. */
object Analytics {
    @Volatile
    var enabled = false
}
