/*
 * Lays out a screen scaffold with one SubcomposeLayout. The top bar, bottom bar, floating action
 * button, snackbar host, toast host and body are each subcomposed under their own slot key and
 * measured in that order. Bar heights measured earlier decide where the FAB and snackbar sit and
 * what padding the body receives, so the body is subcomposed last, after its padding holder is
 * updated. The padding holder is remembered for the life of the composable, while the measure
 * policy is rebuilt whenever an inset, slot lambda or FAB position changes.
 */
package zed.rainxch.rikkaui.components.ui.scaffold

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import zed.rainxch.rikkaui.foundation.LocalContentColor
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * Every slot defaults to an empty lambda, which yields no placeables, so the maxOfOrNull fallbacks
 * below give zero and that slot counts as hidden.
 */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    floatingActionButtonPosition: FabPosition = FabPosition.End,
    snackbarHost: @Composable () -> Unit = {},
    toastHost: @Composable () -> Unit = {},
    containerColor: Color = RikkaTheme.colors.background,
    contentColor: Color = RikkaTheme.colors.onBackground,
    contentWindowInsets: ScaffoldWindowInsets = ScaffoldWindowInsets(),
    content: @Composable (PaddingValues) -> Unit
) {
    // Read from the theme during composition and converted to pixels inside the measure pass; it
    // is the gap between the FAB and the layout edges and bars.
    val defaultInsetPadding = RikkaTheme.spacing.md

    // Remembered without keys, so the same holder instance is handed to content on every
    // recomposition and each measure pass writes new padding into it.
    val paddingValues = remember { MutableScaffoldPaddingValues(PaddingValues(0.dp)) }

    CompositionLocalProvider(
        LocalContentColor provides contentColor
    ) {
        // The keys are exactly what the lambda captures; the container and content colors are used
        // outside it, so they are not keys.
        val measurePolicy: SubcomposeMeasureScope.(Constraints) -> MeasureResult =
            remember(
                defaultInsetPadding,
                contentWindowInsets,
                topBar,
                bottomBar,
                floatingActionButton,
                floatingActionButtonPosition,
                snackbarHost,
                toastHost,
                content
            ) {
                { constrains ->
                    val layoutWidth = constrains.maxWidth
                    // The layout always reports the full maximum size it is given, matching the
                    // fillMaxSize modifier applied below.
                    val layoutHeight = constrains.maxHeight

                    val insetPadding = defaultInsetPadding.roundToPx()

                    // Left and right insets are used as start and end respectively.
                    val insetPaddingStart = contentWindowInsets.left.roundToPx()
                    val insetPaddingTop = contentWindowInsets.top.roundToPx()
                    val insetPaddingEnd = contentWindowInsets.right.roundToPx()
                    val insetPaddingBottom = contentWindowInsets.bottom.roundToPx()

                    // Zeroing the minimums lets each slot wrap its own size instead of being
                    // forced to fill the scaffold's minimum, which fillMaxSize would otherwise
                    // pass down.
                    val bodyConstraints = constrains.copy(minWidth = 0, minHeight = 0)
                    val topBarPlaceables = subcompose(ScaffoldSlot.TopBar, topBar)
                        .map { it.measure(bodyConstraints) }

                    // The tallest placeable in the slot defines the bar height.
                    val topBarHeight = topBarPlaceables.maxOfOrNull { it.height } ?: 0
                    val bottomBarPlaceables = subcompose(ScaffoldSlot.BottomBar, bottomBar)
                        .map { measurable ->
                            measurable.measure(bodyConstraints)
                        }

                    val bottomBarHeight = bottomBarPlaceables.maxOfOrNull { it.height } ?: 0
                    // A bottom bar that is composed but measures zero height is treated as absent.
                    val isBottomBarHide = bottomBarHeight == 0

                    // Worked example: width 400 with start inset 24 and end inset 16 gives the FAB
                    // a maximum width of 360.
                    val fabConstraints = bodyConstraints.offset(
                        vertical = -(insetPaddingBottom),
                        horizontal = -(insetPaddingStart + insetPaddingEnd)
                    )

                    val fabPlaceable = subcompose(ScaffoldSlot.Fab, floatingActionButton)
                        .map { it.measure(fabConstraints) }

                    val fabWidth = fabPlaceable.maxOfOrNull { it.width } ?: 0
                    val fabHeight = fabPlaceable.maxOfOrNull { it.height } ?: 0

                    // The FAB is hidden only when both dimensions are zero.
                    val isFabHide = fabWidth == 0 && fabHeight == 0
                    // This is an absolute left coordinate, because the FAB is placed with place,
                    // so Start and End mirror themselves through explicit layout-direction
                    // branches. Worked example for End in left-to-right: width 400, padding 16,
                    // FAB 56 and end inset 0 give 400 - 16 - 56 - 0 = 328.
                    val fabPlacement = if (!isFabHide) {
                        when (floatingActionButtonPosition) {
                            FabPosition.Start -> {
                                if (layoutDirection == LayoutDirection.Ltr) {
                                    insetPadding + insetPaddingStart
                                } else {
                                    layoutWidth -
                                            insetPadding -
                                            fabWidth - insetPaddingEnd
                                }
                            }

                            // Centers within the area between the insets, for example (400 - 56 +
                            // 24 - 8) / 2 = 180.
                            FabPosition.Center -> {
                                (layoutWidth -
                                        fabWidth +
                                        insetPaddingStart - insetPaddingEnd) / 2
                            }

                            FabPosition.End -> {
                                if (layoutDirection == LayoutDirection.Ltr) {
                                    layoutWidth -
                                            insetPadding -
                                            fabWidth - insetPaddingEnd
                                } else {
                                    insetPadding + insetPaddingStart
                                }
                            }

                            // Same horizontal position as End; it differs only in the vertical
                            // rule below.
                            FabPosition.EndOverlay -> {
                                if (layoutDirection == LayoutDirection.Ltr) {
                                    layoutWidth -
                                            insetPadding -
                                            fabWidth - insetPaddingEnd
                                } else {
                                    insetPadding + insetPaddingStart
                                }
                            }

                            else -> {
                                (layoutWidth -
                                        fabWidth +
                                        insetPaddingStart - insetPaddingEnd) / 2
                            }
                        }
                    } else {
                        0
                    }

                    // Distance of the FAB's top edge from the bottom of the layout
                    val fabVerticalPlacement = if (!isFabHide) {
                        // With a bottom bar of 80, FAB 56 and padding 16 the result is 152, so the
                        // FAB's top sits 152 above the bottom and it ends 16 above the bar.
                        // EndOverlay ignores the bar and stacks on the bottom inset instead: 56 +
                        // 16 + 0 = 72.
                        if (!isBottomBarHide && floatingActionButtonPosition != FabPosition.EndOverlay) {
                            bottomBarHeight +
                                    fabHeight +
                                    insetPadding
                        } else {
                            fabHeight +
                                    insetPadding +
                                    insetPaddingBottom
                        }

                    } else {
                        0
                    }

                    val snackbarPlaceable = subcompose(ScaffoldSlot.SnackbarHost, snackbarHost)
                        .map { it.measure(bodyConstraints) }

                    val snackbarWidth = snackbarPlaceable.maxOfOrNull { it.width } ?: 0
                    val snackbarHeight = snackbarPlaceable.maxOfOrNull { it.height } ?: 0
                    // A snackbar host that measures zero height is treated as absent.
                    val isSnackbarHide = snackbarHeight == 0

                    // Snackbar sits above the FAB if shown, otherwise above the bottom bar or bottom inset
                    val snackbarVerticalPlacement = if (!isSnackbarHide) {
                        // fabVerticalPlacement already reaches the FAB's top edge, so adding the
                        // snackbar height puts the snackbar directly on top of the FAB with no
                        // gap. Example: snackbar 48 over a FAB placement of 152 gives 200.
                        snackbarHeight + if (fabVerticalPlacement > 0) {
                            fabVerticalPlacement
                        } else {
                            if (!isBottomBarHide) {
                                bottomBarHeight
                            } else {
                                insetPaddingBottom
                            }
                        }
                    } else {
                        0
                    }
                    // Measured with the same loose constraints as the bars and later placed at the
                    // origin, last, so it draws above every other slot.
                    val toastPlaceable = subcompose(ScaffoldSlot.ToastHost, toastHost)
                        .map { it.measure(bodyConstraints) }

                    // Both offsets add the inset and the bar height together, and the body is
                    // measured and placed inside that reduced area.
                    val contentBottomOffset = insetPaddingBottom +
                            bottomBarHeight

                    val contentTopOffset = insetPaddingTop +
                            topBarHeight

                    // Each side reports the inset while that bar is hidden and zero while it is
                    // shown, because the body is already measured and placed below a shown bar.
                    paddingValues.setPaddingHolder(
                        PaddingValues.Absolute(
                            left = contentWindowInsets.left,
                            top = if (topBarHeight == 0) {
                                contentWindowInsets.top
                            } else {
                                0.dp
                            },
                            right = contentWindowInsets.right,
                            bottom = if (isBottomBarHide) {
                                contentWindowInsets.bottom
                            } else {
                                0.dp
                            }
                        )
                    )
                    // Subcomposed only after the holder is updated, so content reads this pass's
                    // padding. Example: height 800 with top inset 24, top bar 64, bottom inset 0
                    // and bottom bar 80 leaves a maximum height of 632.
                    val contentPlaceable = subcompose(ScaffoldSlot.Content) { content(paddingValues) }
                        .map {
                            it.measure(
                                bodyConstraints.offset(
                                    vertical = -(contentTopOffset + contentBottomOffset),
                                    horizontal = -(insetPaddingEnd + insetPaddingStart)
                                )
                            )
                        }

                    // Placement order sets drawing order: the body is at the back, then the bars,
                    // FAB, snackbar and toast on top.
                    layout(layoutWidth, layoutHeight) {
                        contentPlaceable.forEach {
                            // place keeps the left inset on the physical left in every direction.
                            it.place(x = insetPaddingStart, y = contentTopOffset)
                        }

                        topBarPlaceables.forEach {
                            it.placeRelative(x = 0, y = 0)
                        }
                        bottomBarPlaceables.forEach {
                            // The bottom bar is flush with the layout's bottom edge; the bottom
                            // inset is not subtracted here.
                            it.placeRelative(x = 0, y = layoutHeight - bottomBarHeight)
                        }
                        if (!isFabHide) {
                            fabPlaceable.forEach {
                                // place rather than placeRelative, because fabPlacement already
                                // resolved the layout direction.
                                it.place(x = fabPlacement, y = layoutHeight - fabVerticalPlacement)
                            }
                        }
                        snackbarPlaceable.forEach {
                            // Centered between the insets with the same formula as the Center FAB,
                            // then lifted by snackbarVerticalPlacement.
                            it.placeRelative(
                                x = (layoutWidth -
                                        snackbarWidth +
                                        insetPaddingStart - insetPaddingEnd) / 2,
                                y = layoutHeight - snackbarVerticalPlacement
                            )
                        }
                        toastPlaceable.forEach {
                            it.placeRelative(x = 0, y = 0)
                        }
                    }
                }
            }

        // The modifier chain sizes the layout to its bounds and paints the container color behind
        // every slot.
        SubcomposeLayout(
            modifier = modifier
                .fillMaxSize()
                .background(containerColor),
            measurePolicy = measurePolicy
        )
    }

}
