package zed.rainxch.rikkaui.components.ui.breadcrumb

/**
 * Data class representing a single breadcrumb item.
 *
 * @param label The text label displayed for this breadcrumb entry.
 * @param onClick Lambda invoked when the user taps this item, or null.
 */
data class BreadcrumbItemData(
    val label: String,
    val onClick: (() -> Unit)? = null,
)
