/*
 * Holds the pull-to-refresh position and state, and turns gestures into content movement. A drag
 * sets the state to Dragging through dispatchPtrEvent. Only then does the nested scroll connection
 * move contentPositionPx, taking the child's leftover scroll. The release events choose Refreshing
 * or Idle, and each one animates the content toward its target in coroutineScope. The app ends a
 * refresh with RefreshComplete.
 */
package wtf.s1.ui.nsptr.compose

import androidx.compose.animation.core.animate
import androidx.compose.runtime.*
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.*
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.*
import kotlinx.coroutines.*
import wtf.s1.ui.nsptr.*

class NSPtrState(
    val contentInitPosition: Dp = 0.dp,
    val contentRefreshPosition: Dp = 64.dp,
    val onRefresh: (() -> Unit)? = null,
    val coroutineScope: CoroutineScope,
) {
    // These pixel values drive every comparison and animation here. This class never converts the
    // Dp constructor values into them.
    var contentInitPositionPx = 0f
    var contentRefreshPositionPx = 0f
    var contentPositionPx by mutableFloatStateOf(0f)
    var ptrState by mutableStateOf(PtrState.Idle)
        private set

    // The check is inclusive, so content exactly at the refresh position counts as past it.
    fun isContentOverRefreshPosition(): Boolean = contentPositionPx >= contentRefreshPositionPx

    // Pairs not listed are ignored. For example, Pull while Refreshing does nothing, and so does a
    // second RefreshComplete.
    fun dispatchPtrEvent(event: Event) {
        when (ptrState to event) {
            PtrState.Idle to Event.Pull -> ptrState = PtrState.Dragging
            PtrState.Dragging to Event.ReleaseToRefreshing -> {
                ptrState = PtrState.Refreshing
                animateContentTo(contentRefreshPositionPx)
                onRefresh?.invoke()
            }
            PtrState.Dragging to Event.ReleaseToIdle, PtrState.Refreshing to Event.RefreshComplete -> {
                ptrState = PtrState.Idle
                animateContentTo(contentInitPositionPx)
            }
        }
    }

    // Each animation starts from the current position, so a release animates from wherever the
    // drag left the content.
    private fun animateContentTo(target: Float) = coroutineScope.launch {
        animate(contentPositionPx, target) { value, _ -> contentPositionPx = value }
    }
}

// During a drag the child's leftover pull moves the content, which goes back up first.
class NSPtrNestedScrollConnection(private val state: NSPtrState) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (state.ptrState != PtrState.Dragging) return Offset.Zero
        // Upward scroll moves the content back toward its start before the child scrolls. With
        // start 20, position 120 and available -50, dy is -50 and the content goes to 70. With
        // available -200, dy is -100, the content stops at 20 and the child gets the other -100. A
        // downward scroll gives 0 here.
        val dy = maxOf(available.y, state.contentInitPositionPx - state.contentPositionPx).coerceAtMost(0f)
        state.contentPositionPx += dy
        return Offset(0f, dy)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only downward scroll that the child could not use pulls the content, as when a list is
        // already at its top.
        if (state.ptrState != PtrState.Dragging || available.y <= 0) return Offset.Zero
        state.contentPositionPx += available.y
        return available.copy(x = 0f)
    }
}

// Consumes nothing.
suspend fun PointerInputScope.detectDownAndUp(onDown: () -> Unit, onUp: () -> Unit) =
    awaitPointerEventScope {
        var down = false
        while (true) {
            val pressed = awaitPointerEvent().changes.any { it.pressed }
            if (pressed != down) if (pressed) onDown() else onUp()
            down = pressed
        }
    }
