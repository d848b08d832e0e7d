package clinic.felt.embeddedcare

/**
 * Sets a component's skeleton loader and its height until the content is measured.
 */
internal enum class ComponentSize {
    Medium,
    Large
}
