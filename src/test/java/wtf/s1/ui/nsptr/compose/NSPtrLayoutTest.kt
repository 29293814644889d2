/*
 * Tests the pull-to-refresh layout at density 2, with the content starting at 10.dp (20px) and the
 * refresh position at 60.dp (120px).
 */
package wtf.s1.ui.nsptr.compose

import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.text.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import androidx.compose.ui.unit.*
import org.junit.*
import org.junit.Assert.*
import wtf.s1.ui.nsptr.*

class NSPtrLayoutTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var state: NSPtrState
    private lateinit var list: LazyListState
    private var refreshes = 0
    // Held in Compose state so a test can change the layout's modifier and make it recompose.
    private var layoutTag by mutableStateOf("")

    @Before
    fun setUp() = rule.setContent {
        CompositionLocalProvider(LocalDensity provides Density(2f)) {
            val scope = rememberCoroutineScope()
            state = remember { NSPtrState(10.dp, 60.dp, { refreshes++ }, scope) }
            list = rememberLazyListState()
            NSPtrLayout(state, Modifier.testTag(layoutTag)) {
                BasicText("header", Modifier.testTag("header"))
                LazyColumn(Modifier.ptrContent().testTag("list"), list) {
                    items(50) { BasicText("$it") }
                }
            }
        }
    }

    // With down false the move continues the gesture already pressed, so several calls form one
    // drag.
    private fun drag(dy: Float, down: Boolean = true, up: Boolean = false) =
        rule.onNodeWithTag("list").performTouchInput {
            if (down) down(center)
            moveBy(Offset(0f, dy))
            if (up) up()
        }

    private fun top(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().positionInRoot.y

    @Test
    fun placesContentAtItsInitPositionAndOtherChildrenAtTheTop() {
        // The 10.dp start position at density 2 puts the list's top at 20px.
        assertEquals(20f, top("list"))
        assertEquals(0f, top("header"))
    }

    @Test
    fun pullMovesContentDownAndBackUpBeforeTheListScrolls() {
        drag(200f)
        val pulled = top("list")
        // An upward move first raises the pulled content by exactly 50px and leaves the list
        // unscrolled.
        drag(-50f, down = false)
        assertEquals(pulled - 50f, top("list"))
        assertFalse(list.canScrollBackward)
        // Raising it by 200 stops at the 20px start, and the list scrolls instead.
        drag(-200f, down = false)
        assertEquals(20f, top("list"))
        // Pulling down again leaves the content at 20px, because the scrolled list takes that move
        // first.
        drag(50f, down = false)
        assertEquals(20f, top("list"))
        drag(0f, down = false, up = true)
    }

    @Test
    fun releaseShortOfRefreshPositionGoesBackToIdle() {
        // This 80px pull stays short of the 120px refresh position, so the release returns to idle
        // with no refresh.
        drag(80f, up = true)
        assertEquals(20f, top("list"))
        assertEquals(0, refreshes)
    }

    @Test
    fun releasePastRefreshPositionRefreshesUntilTheAppCompletes() {
        drag(200f, up = true)
        assertEquals(PtrState.Refreshing, state.ptrState)
        // The layout recomposes during the refresh, and the content must still rest at the refresh
        // position.
        rule.runOnIdle { layoutTag = "new" }
        assertEquals(120f, top("list"))
        assertEquals(1, refreshes)
        rule.runOnIdle { state.dispatchPtrEvent(Event.RefreshComplete) }
        assertEquals(20f, top("list"))
        // After completion the state is Idle again, so a second pull starts another refresh.
        drag(200f, up = true)
        assertEquals(2, refreshes)
    }
}
