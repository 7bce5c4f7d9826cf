/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the pieces Scaffold (Scaffold.kt) lays out with: where the FAB sits, the slots it subcomposes,
 * the insets around the content, and the padding holder it hands to the content.
 */
package zed.rainxch.rikkaui.components.ui.scaffold

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Where the FAB sits: at the start, centred, at the end above the bottom bar, or at the end over it. */
enum class FabPosition { Start, Center, End, EndOverlay }

/** The parts Scaffold subcomposes, one slot each. */
enum class ScaffoldSlot { TopBar, BottomBar, Fab, SnackbarHost, ToastHost, Content }

/** Space kept clear on each side of the scaffold's content. */
@Immutable
data class ScaffoldWindowInsets(
    val left: Dp = 0.dp,
    val top: Dp = 0.dp,
    val right: Dp = 0.dp,
    val bottom: Dp = 0.dp,
)

/**
 * Padding the content reads while Scaffold measures: it forwards to the latest values set with
 * [setPaddingHolder], and reading it during layout follows the change.
 */
class MutableScaffoldPaddingValues(initial: PaddingValues) : PaddingValues {
    private var holder by mutableStateOf(initial)

    fun setPaddingHolder(padding: PaddingValues) {
        holder = padding
    }

    override fun calculateLeftPadding(layoutDirection: LayoutDirection): Dp = holder.calculateLeftPadding(layoutDirection)
    override fun calculateTopPadding(): Dp = holder.calculateTopPadding()
    override fun calculateRightPadding(layoutDirection: LayoutDirection): Dp = holder.calculateRightPadding(layoutDirection)
    override fun calculateBottomPadding(): Dp = holder.calculateBottomPadding()
}
