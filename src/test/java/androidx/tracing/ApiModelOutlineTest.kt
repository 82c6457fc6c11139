/*
 * Checks under Robolectric that each static helper of `Trace$$ExternalSyntheticApiModelOutline0`
 * reaches the platform call it wraps, by comparing its result, or the view it fills, with what the
 * framework itself gives.
 */
package androidx.tracing

import android.graphics.Region
import android.view.View
import android.view.WindowInsets
import android.view.inspector.InspectionCompanion
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineTest {
    @Test
    fun eachWrapperReachesItsPlatformObject() {
        val context = RuntimeEnvironment.getApplication()
        // The insets carry four distinct sides (1, 2, 3, 4), so the equality below holds only when
        // the builder starts from these insets and not from empty ones.
        val insets = WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(1, 2, 3, 4)).build()
        assertTrue(`Trace$$ExternalSyntheticApiModelOutline0`.createWindowInsetsBuilder().build() is WindowInsets)
        assertEquals(insets, `Trace$$ExternalSyntheticApiModelOutline0`.createWindowInsetsBuilderFrom(insets).build())

        val region = Region(0, 0, 10, 10)
        // With a single region-to-view entry, index 0 has to give back that same region.
        val info = `Trace$$ExternalSyntheticApiModelOutline0`.createTouchDelegateInfo(mapOf(region to View(context)))
        assertEquals(region, info.getRegionAt(0))

        assertTrue(`Trace$$ExternalSyntheticApiModelOutline0`.createUninitializedPropertyMapException() is InspectionCompanion.UninitializedPropertyMapException)

        // The platform keeps a view's attribute sources only while view attribute debugging is on.
        ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", true)
        // The one styleable attribute, minHeight, is also set in the attribute set, so saving must
        // leave a source entry for it on each view.
        val styleable = intArrayOf(android.R.attr.minHeight)
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.minHeight, "10dp").build()
        val recyclerView = RecyclerView(context)
        val viewPager = ViewPager2(context)
        // `use` recycles the typed array after both saves, which share it; the two trailing zeros
        // are the default style attribute and the default style resource.
        context.obtainStyledAttributes(attrs, styleable).use {
            `Trace$$ExternalSyntheticApiModelOutline0`.saveRecyclerViewAttributeData(recyclerView, context, styleable, attrs, it, 0, 0)
            `Trace$$ExternalSyntheticApiModelOutline0`.saveViewPager2AttributeData(viewPager, context, styleable, attrs, it, 0, 0)
        }
        assertTrue(android.R.attr.minHeight in recyclerView.attributeSourceResourceMap)
        assertTrue(android.R.attr.minHeight in viewPager.attributeSourceResourceMap)
    }
}
