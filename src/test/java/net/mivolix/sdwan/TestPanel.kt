package net.mivolix.sdwan

import java.io.File
import net.mivolix.sdwan.stubs.PanelStandIn
import org.json.JSONObject

/** The panel stand-in, started once for the tests, on a copy of its data file that a test may change. */
object TestPanel {
    private val original = File("stubs/panel/devices.json").readText()
    private val data = File.createTempFile("devices", ".json").apply { deleteOnExit() }
    val server = PanelStandIn(data)

    init {
        reset()
        server.start()
    }

    /** Puts back the shipped devices with [change] applied to them, and forgets the last sync. */
    fun reset(change: (devices: JSONObject) -> Unit = {}) {
        data.writeText(JSONObject(original).also { change(it.getJSONObject("devices")) }.toString())
        server.lastSync = null
    }
}
