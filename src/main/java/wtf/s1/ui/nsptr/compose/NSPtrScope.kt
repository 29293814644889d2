/*
 * Marks a child as the pull-to-refresh content through parent data. The enclosing layout can then
 * find it among its measurables.
 */
package wtf.s1.ui.nsptr.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

enum class PtrComponent { PtrContent }

data class NSPtrChildData(val ptrComponent: PtrComponent) : ParentDataModifier {
    /**
     * Ignores any incoming parent data and returns itself.
     */
    override fun Density.modifyParentData(parentData: Any?) = this@NSPtrChildData
}

interface NSPtrScope {
    fun Modifier.ptrContent(): Modifier = then(NSPtrChildData(PtrComponent.PtrContent))
}

object NSPtrScopeInstance : NSPtrScope
