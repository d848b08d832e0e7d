package clinic.felt.embeddedcare

/**
 * Events passed through PubSub, each keyed by its value string.
 */
enum class Topic(val value: String) {
    Navigate("navigate"),
    Dismiss("dismiss"),
    ContentLoaded("contentLoaded"),
    LayoutUpdated("layoutUpdated"),
    Error("error");
}
