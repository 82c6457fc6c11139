package net.mivolix.sdwan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Stand-in for the SD-WAN panel, a server that commands other machines and can't run here. It
 * answers the two calls SdwanApi makes, `GET /api/client/bootstrap?code=` and
 * `POST /api/control/sync`, from a data file of devices (stubs/panel/devices.json), read again on
 * each request so that a change to `allow_l3` or `project_enabled` reaches a running tunnel at its
 * next sync. An unknown code gets HTTP 404 with a JSON `detail`. It speaks HTTPS with the key
 * and self-signed certificate for the panel's host names in stubs/panel/panel.p12, which the JVM
 * takes as its key store and its trust store (`-Djavax.net.ssl.keyStore`, `trustStore`).
 */
class PanelStandIn(private val dataFile: File, port: Int = 5000) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
    }

    /** The body of the latest control sync, as the device posted it. */
    @Volatile
    var lastSync: JSONObject? = null

    init {
        server.createContext("/api/client/bootstrap") { ex -> answer(ex, "GET") { bootstrap(ex) } }
        server.createContext("/api/control/sync") { ex -> answer(ex, "POST") { sync(ex) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun bootstrap(ex: HttpExchange): JSONObject {
        val query = ex.requestURI.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
        val code = query.firstOrNull { it[0] == "code" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        val data = JSONObject(dataFile.readText())
        val device = device(data, code)
        return JSONObject()
            .put("name", device.getString("name"))
            .put("node_type", device.getString("node_type"))
            .put("wg_ip", device.getString("wg_ip"))
            .put("private_key", device.getString("private_key"))
            .put("hub", data.getJSONObject("hub"))
            .put("allow_l3", device.optBoolean("allow_l3"))
            .put("project_enabled", device.optBoolean("project_enabled"))
            .put("links", device.optJSONArray("links"))
    }

    private fun sync(ex: HttpExchange): JSONObject {
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val device = device(JSONObject(dataFile.readText()), body.optString("code"))
        lastSync = body
        val allowed = device.optBoolean("project_enabled") && device.optBoolean("allow_l3")
        return JSONObject()
            .put("allow_l3", allowed)
            .put("state_label", if (allowed) "Połączony" else "Wstrzymany")
            .put("links", device.optJSONArray("links"))
    }

    private fun device(data: JSONObject, code: String): JSONObject =
        data.getJSONObject("devices").optJSONObject(code.trim())
            ?: throw PanelError(404, "Nieznany kod urządzenia.")

    private fun answer(ex: HttpExchange, method: String, handler: () -> JSONObject) {
        val (status, json) = try {
            if (ex.requestMethod != method) throw PanelError(405, "Method Not Allowed")
            200 to handler()
        } catch (e: PanelError) {
            e.status to JSONObject().put("detail", e.message)
        }
        println("panel: ${ex.requestMethod} ${ex.requestURI.path} -> $status")
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private class PanelError(val status: Int, detail: String) : Exception(detail)
}
