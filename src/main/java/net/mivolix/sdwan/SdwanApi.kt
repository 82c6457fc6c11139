/*
 * Talks to the SD-WAN server over HTTP with JSON bodies. bootstrap exchanges a code for WireGuard
 * tunnel settings, and controlSync later reports tunnel status and traffic counters. bootstrap
 * tries the fixed server list in order and records the base that answered in activeBaseUrl, so the
 * caller can pass it to controlSync. Both calls build their network list with extractAllowedCidrs.
 * The object keeps no mutable state, and each request opens and closes its own connection.
 */
package net.mivolix.sdwan

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klient API SD-WAN (bootstrap + control sync).
 * Adresy serwera próbowane są po kolei.
 */
object SdwanApi {

    /**
     * Order matters: bootstrap tries these bases from first to last and stops at the first
     * success.
     */
    private val BASE_URLS = listOf(
        "https://portal.example/sdwan",
        "https://gateway.example:5000",
    )

    fun bootstrap(code: String): SdwanBootstrap {
        val cleaned = code.trim()
        var lastError: Exception? = null
        // Any exception, whether a network error, a non-2xx status or a missing required JSON key,
        // is caught and the next base is tried.
        for (base in BASE_URLS) {
            try {
                val raw = httpGet(
                    "$base/api/client/bootstrap?code=${URLEncoder.encode(cleaned, "UTF-8")}",
                    timeoutMs = 6000,
                )
                val json = JSONObject(raw)
                val hub = json.getJSONObject("hub")
                val allowedCidrs = extractAllowedCidrs(json.optJSONArray("links"))
                return SdwanBootstrap(
                    nodeName = json.optString("name", "Android"),
                    nodeType = json.optString("node_type", "laptop"),
                    wgIp = json.getString("wg_ip"),
                    privateKey = json.getString("private_key"),
                    serverPublicKey = hub.getString("server_public_key"),
                    endpoint = hub.getString("endpoint"),
                    allowL3 = json.optBoolean("allow_l3", false),
                    projectEnabled = json.optBoolean("project_enabled", false),
                    allowedCidrs = allowedCidrs,
                    activeBaseUrl = base,
                )
            } catch (e: Exception) {
                lastError = e
            }
        }
        // The fallback message is used only if the base list is empty; otherwise the error from
        // the last base tried is rethrown.
        throw lastError ?: RuntimeException("Brak połączenia z serwerem SD-WAN")
    }

    /**
     * Sends to the given base only, with no fallback, and throws on HTTP or JSON errors.
     */
    fun controlSync(
        baseUrl: String,
        code: String,
        wgRunning: Boolean,
        rxBytes: Long,
        txBytes: Long,
        machineId: String,
        machineName: String,
    ): ControlSyncResult {
        // The power, forced-L3 and L2 flags are always sent with the same fixed values; only the
        // code, WireGuard state, counters and machine identity vary.
        val body = JSONObject().apply {
            put("code", code.trim())
            put("power_on", true)
            put("force_l3", false)
            put("wg_running", wgRunning)
            put("l2_running", false)
            put("rx_bytes", rxBytes)
            put("tx_bytes", txBytes)
            put("machine_id", machineId)
            put("machine_name", machineName)
        }
        val raw = httpPost("$baseUrl/api/control/sync", body.toString(), timeoutMs = 6000)
        val json = JSONObject(raw)
        // A missing allow_l3 here defaults to true, while bootstrap defaults the same key to
        // false.
        val allowL3 = json.optBoolean("allow_l3", true)
        val label = json.optString("state_label", "Połączony")
        val allowedCidrs = extractAllowedCidrs(json.optJSONArray("links"))
        return ControlSyncResult(allowL3, label, allowedCidrs)
    }

    private fun extractAllowedCidrs(links: JSONArray?): List<String> {
        // A set removes duplicate networks, and Kotlin's default set keeps insertion order, so the
        // two fixed subnets always come first.
        val out = mutableSetOf<String>()
        // Zawsze: stałe podsieci bazowe
        out.add("10.200.0.0/24")
        out.add("10.254.0.0/16")
        // With no links array, only the fixed subnets are returned.
        if (links == null) return out.toList()
        for (i in 0 until links.length()) {
            val link = links.optJSONObject(i) ?: continue
            // Each of the four subnet fields of a link is normalized on its own, and values that
            // cannot be parsed are skipped.
            for (key in listOf("src_subnet", "dst_subnet", "virt_subnet_src", "virt_subnet_dst")) {
                val raw = link.optString(key, "").trim()
                val norm = normalizeToNetworkCidr(raw)
                if (norm != null) out.add(norm)
            }
        }
        return out.toList()
    }

    /** Normalizuje "10.100.2.5/24" lub "10.100.2.0/24" do sieci "10.100.2.0/24". */
    private fun normalizeToNetworkCidr(raw: String): String? {
        // Empty values and the literals null or LAN (in any letter case) are not networks and are
        // skipped.
        if (raw.isEmpty() || raw.equals("null", true) || raw.equals("LAN", true)) return null
        val parts = raw.split("/")
        val ipPart = parts[0]
        val prefix = if (parts.size == 2) (parts[1].toIntOrNull() ?: 24) else 24
        val ipNums = ipPart.split(".")
        if (ipNums.size != 4) return null
        // The return inside the inline map leaves the whole function with null, so a non-numeric
        // octet rejects the entire value.
        val ip = ipNums.map { it.toIntOrNull() ?: return null }.also { nums ->
            if (nums.any { it < 0 || it > 255 }) return null
        }
        // Prefixes outside 8..32 are rejected, so the shift below is always between 0 and 24 bits.
        if (prefix !in 8..32) return null
        val ipInt =
            (ip[0] shl 24) or (ip[1] shl 16) or (ip[2] shl 8) or ip[3]
        val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))
        val netInt = ipInt and mask
        // ushr together with the 0xff mask restores each octet, even when a first octet of 128 or
        // more makes the Int negative.
        return "${(netInt ushr 24) and 0xff}." +
            "${(netInt ushr 16) and 0xff}." +
            "${(netInt ushr 8) and 0xff}." +
            "${netInt and 0xff}/$prefix"
    }

    private fun httpGet(urlStr: String, timeoutMs: Int): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("Accept", "application/json")
        try {
            val code = conn.responseCode
            // On a non-2xx status the body is read from the error stream so that the server's
            // message can be reported.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            if (code !in 200..299) {
                // A JSON detail field is preferred; if the body is not JSON, the raw text is used
                // instead.
                val detail = try {
                    JSONObject(text).optString("detail", text)
                } catch (_: Exception) {
                    text
                }
                throw RuntimeException("HTTP $code: $detail")
            }
            return text
        } finally {
            conn.disconnect()
        }
    }

    private fun httpPost(urlStr: String, jsonBody: String, timeoutMs: Int): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        try {
            // The body has to be written and the writer closed before responseCode is read,
            // because reading it sends the request.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(jsonBody)
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            // Unlike httpGet, the whole error body goes into the exception message.
            if (code !in 200..299) throw RuntimeException("HTTP $code: $text")
            return text
        } finally {
            // The connection is released on both success and failure.
            conn.disconnect()
        }
    }
}
