/*
 * A pull-to-refresh container that converts the state's dp positions to pixels, routes pointer
 * down and up events and nested scrolling into the state, and lays out its children. Pointer down
 * dispatches Pull. On release it dispatches ReleaseToRefreshing or ReleaseToIdle, depending on
 * whether the content is past the refresh position. Placement reads contentPositionPx, so the
 * composable sets the state's pixel fields during composition, before layout runs.
 */
package wtf.s1.ui.nsptr.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt
import wtf.s1.ui.nsptr.Event

@Composable
fun NSPtrLayout(
    nsPtrState: NSPtrState = NSPtrState(coroutineScope = rememberCoroutineScope()),
    modifier: Modifier = Modifier,
    content: @Composable NSPtrScope.() -> Unit
) {
    val state = nsPtrState
    val density = LocalDensity.current
    state.contentRefreshPositionPx = with(density) { state.contentRefreshPosition.toPx() }
    // The content position is reset to the initial position only when the state or density
    // changes, so recomposing does not snap pulled content back. The refresh and initial pixel
    // values are recomputed on every composition.
    remember(state, density) { state.contentPositionPx = with(density) { state.contentInitPosition.toPx() } }
    state.contentInitPositionPx = with(density) { state.contentInitPosition.toPx() }

    val nestedScrollConnection = remember(state) { NSPtrNestedScrollConnection(state) }
    val measurePolicy = rememberPtrMeasurePolicy(state)

    // Remembered per state, so the same gesture handler is reused across recompositions of one
    // state.
    val pointerInputBlock: suspend PointerInputScope.() -> Unit = remember(state) {
        {
            detectDownAndUp({
                state.dispatchPtrEvent(Event.Pull)
            }, {
                if (state.isContentOverRefreshPosition()) {
                    state.dispatchPtrEvent(Event.ReleaseToRefreshing)
                } else {
                    state.dispatchPtrEvent(Event.ReleaseToIdle)
                }
            })
        }
    }

    Layout(
        content = { NSPtrScopeInstance.content() },
        modifier = modifier
            .pointerInput(state, pointerInputBlock)
            .nestedScroll(nestedScrollConnection),
        measurePolicy = measurePolicy,
    )
}


@Composable
fun rememberPtrMeasurePolicy(nsPtrState: NSPtrState): MeasurePolicy = remember(nsPtrState) { ptrMeasurePolicy(nsPtrState) }

fun ptrMeasurePolicy(nsPtrState: NSPtrState): MeasurePolicy = object : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // With no children, the layout takes the minimum size allowed by the constraints.
        if (measurables.isEmpty()) {
            return layout(constraints.minWidth, constraints.minHeight) {}
        }
        // The layout always fills the maximum width and height, and every child is measured with
        // the parent's constraints unchanged.
        val layoutWidth = constraints.maxWidth
        val layoutHeight = constraints.maxHeight
        val placeables = arrayOfNulls<Placeable>(size = measurables.size)
        measurables.forEachIndexed { index, measurable ->
            placeables[index] = measurable.measure(constraints)
        }
        return layout(layoutWidth, layoutHeight) {
            placeables.forEachIndexed { index, placeable ->
                if (placeable != null) {
                    placeInPtr(this, placeable, measurables[index], nsPtrState)
                }
            }
        }

    }
}

/**
 * Children without NSPtrChildData parent data give null, so they count as non-content and are
 * placed at the top.
 */
private fun getPtrComponent(measurable: Measurable): PtrComponent? {
    return (measurable.parentData as? NSPtrChildData)?.ptrComponent
}

// Only the content child is shifted by the current pull offset; other children stay at the top.
private fun placeInPtr(
    placementScope: Placeable.PlacementScope,
    placeable: Placeable,
    measurable: Measurable,
    nsPtrState: NSPtrState
) {
    if (getPtrComponent(measurable) == PtrComponent.PtrContent) {
        placementScope.run {
            // The pixel offset is rounded to whole pixels, so a contentPositionPx of 87.6 places
            // the content at y = 88.
            placeable.place(0, nsPtrState.contentPositionPx.roundToInt())
        }
    } else {
        placementScope.run { placeable.place(0, 0) }
    }
}
