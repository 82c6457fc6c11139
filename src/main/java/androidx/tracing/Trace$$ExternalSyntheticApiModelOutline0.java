/*
 * Each static helper wraps exactly one Android platform constructor or method call, passing its
 * arguments through unchanged. The wrapped members exist only from Android 10 (API 29), so callers
 * must check the device API level before calling any helper here. The helpers share no state and
 * may be called in any order.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inspector.InspectionCompanion;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each call makes a new, independent builder with no insets set.
     */
    public static /* synthetic */ WindowInsets.Builder createWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * The builder starts as a copy of the given insets, so callers can replace some inset types
     * and keep the rest.
     */
    public static /* synthetic */ WindowInsets.Builder createWindowInsetsBuilderFrom(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    /**
     * The map pairs each touch Region with its delegate View, and the platform constructor rejects
     * an empty map.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The exception is only created here; the caller decides whether to throw it.
     */
    public static /* synthetic */ InspectionCompanion.UninitializedPropertyMapException createUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * Arguments go to the platform method in the same order they are received.
     */
    public static /* synthetic */ void saveRecyclerViewAttributeData(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * Same pass-through as the RecyclerView helper above, differing only in the receiver type.
     */
    public static /* synthetic */ void saveViewPager2AttributeData(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
