/*
 * Models the breadcrumb strip as one flat sequence of item, separator and ellipsis slots.
 */
package zed.rainxch.rikkaui.components.ui.breadcrumb

/**
 * A single renderable slot in the breadcrumb strip.
 *
 * - [Item] holds a breadcrumb item.
 * - [Separator] marks a separator between items.
 * - [Ellipsis] stands in for hidden items.
 */
private sealed interface VisibleEntry {
    data class Item(
        val data: BreadcrumbItemData,
    ) : VisibleEntry

    /**
     * As a data object, every separator is the same single instance, carrying no data.
     */
    data object Separator : VisibleEntry

    data object Ellipsis : VisibleEntry
}
