package net.mivolix.sdwan

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsSavedCodeAndIdleState() {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("sdwan_prefs", Context.MODE_PRIVATE)
            .edit().putString("device_code", "A1B2C3D4E5F6").commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("A1B2C3D4E5F6", activity.findViewById<EditText>(R.id.etDeviceCode).text.toString())
        assertEquals("Rozłączony", activity.findViewById<TextView>(R.id.tvStatusShort).text.toString())
        assertEquals("POŁĄCZ Z SD-WAN", activity.findViewById<Button>(R.id.btnToggleVpn).text.toString())
        val dot = activity.findViewById<android.view.View>(R.id.statusDot).background as GradientDrawable
        assertEquals(0xFF64748B.toInt(), dot.color!!.defaultColor)
    }
}
