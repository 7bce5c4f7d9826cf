/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the modifier that gives a control at least the 48 dp touch target.
 */
package zed.rainxch.rikkaui.foundation.modifier

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Makes the element at least 48 dp wide and tall, its content centred by its own layout. */
fun Modifier.minTouchTarget(): Modifier = this.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
