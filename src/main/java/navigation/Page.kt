package navigation

/**
 * The pages of the main screen, one per side menu button.
 */
enum class Page {
    HOME,
    PROFILE,
    SETTING
}
