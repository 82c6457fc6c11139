/*
 * Connects a WireGuard tunnel from either a device code or a scanned QR code. A device code goes
 * through SdwanApi.bootstrap, which yields a generated config; a QR code may instead hold a
 * complete WireGuard config. Codes come from the text field, the clipboard or the QR scanner. The
 * toggle button and the QR handler ask for VPN consent through GoBackend.VpnService.prepare, and
 * the consent result dispatches to connectDirectWgConfig or connectFlow. Blocking API and backend
 * calls run on a single-thread executor, and their results are posted back through mainHandler to
 * update the volatile flags isConnected and isBusy and the views. After a code-based connect,
 * syncRunnable reports traffic to SdwanApi.controlSync every 8 s and disconnects when the server
 * answers with allowL3 false.
 */
package net.mivolix.sdwan

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

/**
 * The state lives in the activity instance, so the flags, the sync loop and the log buffer all
 * belong to this one screen.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var etCode: EditText
    private lateinit var btnPaste: Button
    private lateinit var btnScanQr: Button
    private lateinit var btnToggle: Button
    private lateinit var statusDot: View
    private lateinit var tvStatusShort: TextView
    private lateinit var tvStatusDetail: TextView
    private lateinit var tvNodeInfo: TextView
    private lateinit var etPingTarget: EditText
    private lateinit var btnTestPing: Button
    private lateinit var tvPingResult: TextView
    private lateinit var tvLogs: TextView

    private lateinit var backend: GoBackend
    /**
     * The onState callback is assigned in onCreate, and backend.setState receives this same object
     * for every up and down transition.
     */
    private val tunnel = SdwanTunnel()
    /**
     * A single thread serializes bootstrap, tunnel up, tunnel down and sync calls, so a disconnect
     * queued behind a running sync waits for it instead of overlapping.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * This is kept apart from executor so that a connectivity test of up to 3 s never delays
     * tunnel operations.
     */
    private val pingExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This holds at most 14 lines, trimmed by appendLog; every appendLog call here runs on the
     * main thread, so the deque is not shared across threads.
     */
    private val logLines = ArrayDeque<String>()

    /**
     * This is written both from posted main-thread blocks and from the tunnel onState callback;
     * syncRunnable reads it to decide whether to keep looping.
     */
    @Volatile
    private var isConnected = false
    /**
     * While this is true, the toggle and scan buttons ignore taps; it is set before a consent
     * dialog and cleared by the consent denial or by the end of a connect or disconnect.
     */
    @Volatile
    private var isBusy = false
    /**
     * This is set before the consent dialog is launched, so the permission callback can still hand
     * the code to connectFlow.
     */
    @Volatile
    private var currentCode = ""
    /**
     * This holds a scanned full WireGuard config only while the consent dialog is open.
     */
    @Volatile
    private var pendingRawWgConfig: String? = null
    /**
     * This is written on the executor thread in connectFlow and reset to null by QR connects,
     * which makes syncRunnable return early and stops the server sync for QR tunnels.
     */
    @Volatile
    private var currentBootstrap: SdwanBootstrap? = null

    /**
     * The scanner returns null contents on cancel, so both null and blank results are logged as a
     * cancelled scan.
     */
    private val qrScanLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        val content = result.contents?.trim()
        if (!content.isNullOrEmpty()) {
            handleScannedQr(content)
        } else {
            appendLog("Anulowano skanowanie QR.")
        }
    }

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A pending raw WireGuard config wins over the device code. It is cleared before use,
            // and on a denial, so a later permission grant falls back to connectFlow.
            val pendingConf = pendingRawWgConfig
            if (pendingConf != null) {
                pendingRawWgConfig = null
                connectDirectWgConfig(pendingConf)
            } else {
                connectFlow(currentCode)
            }
        } else {
            isBusy = false
            pendingRawWgConfig = null
            appendLog("Odrzucono zgodę systemu Android na połączenie VPN.")
            updateUiState(false, "Brak zgody VPN")
        }
    }

    /**
     * Each run queues one sync on executor and reschedules itself after 8000 ms; the loop ends
     * only through the early returns below or through removeCallbacks in disconnectFlow,
     * connectFlow and onDestroy.
     */
    private val syncRunnable = object : Runnable {
        override fun run() {
            if (!isConnected) return
            val bs = currentBootstrap ?: return
            executor.execute {
                try {
                    // The rx and tx totals come from the backend counters for this tunnel and are
                    // sent as-is; the server is not given a delta.
                    val stats = backend.getStatistics(tunnel)
                    val rx = stats.totalRx()
                    val tx = stats.totalTx()
                    val syncRes = SdwanApi.controlSync(
                        bs.activeBaseUrl,
                        currentCode,
                        true,
                        rx,
                        tx,
                        resolveMachineId(),
                        "${Build.MANUFACTURER} ${Build.MODEL}"
                    )
                    // The views and appendLog are touched only on the main thread, so the result
                    // is posted back.
                    mainHandler.post {
                        renderNodeInfo(bs, rx, tx)
                        // disconnectFlow removes the run already rescheduled at the end of run(),
                        // so after a kill-switch answer no further sync fires.
                        if (!syncRes.allowL3) {
                            appendLog("Serwer wstrzymał projekt (Kill-Switch) — rozłączam tunel.")
                            disconnectFlow("Projekt wstrzymany w panelu")
                        }
                    }
                } catch (e: Exception) {
                    // A failed sync is only logged; the loop keeps going and tries again at the
                    // next 8 s tick.
                    mainHandler.post {
                        appendLog("Sync :5000 ostrzeżenie: ${e.message}")
                    }
                }
            }
            // The next run is scheduled as soon as the work is queued, not when it finishes, so a
            // slow sync can leave several tasks waiting on executor.
            mainHandler.postDelayed(this, 8000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        etCode = findViewById(R.id.etDeviceCode)
        btnPaste = findViewById(R.id.btnPaste)
        btnScanQr = findViewById(R.id.btnScanQr)
        btnToggle = findViewById(R.id.btnToggleVpn)
        statusDot = findViewById(R.id.statusDot)
        tvStatusShort = findViewById(R.id.tvStatusShort)
        tvStatusDetail = findViewById(R.id.tvStatusDetail)
        tvNodeInfo = findViewById(R.id.tvNodeInfo)
        etPingTarget = findViewById(R.id.etPingTarget)
        btnTestPing = findViewById(R.id.btnTestPing)
        tvPingResult = findViewById(R.id.tvPingResult)
        tvLogs = findViewById(R.id.tvLogs)

        backend = GoBackend(applicationContext)
        // Whenever the tunnel reports a state, the callback maps UP to connected and every other
        // state to disconnected, and it overwrites isConnected on the main thread.
        tunnel.onState = { state ->
            mainHandler.post {
                val connected = state == Tunnel.State.UP
                isConnected = connected
                if (connected) {
                    updateUiState(true, "Połączony")
                } else {
                    updateUiState(false, "Rozłączony")
                }
            }
        }

        // The last code saved by the toggle or the QR handler is restored, and an empty string is
        // used when none was stored.
        val prefs = getSharedPreferences("sdwan_prefs", Context.MODE_PRIVATE)
        etCode.setText(prefs.getString("device_code", ""))

        btnScanQr.setOnClickListener {
            if (isBusy) return@setOnClickListener
            val options = ScanOptions()
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            options.setPrompt("Zeskanuj kod QR z panelu SD-WAN (kod 12-znakowy lub QR WireGuard)")
            options.setBeepEnabled(true)
            options.setOrientationLocked(false)
            qrScanLauncher.launch(options)
        }

        btnPaste.setOnClickListener {
            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is used, coerced to text; an empty clipboard or one that is
            // not text changes nothing.
            val text = cb.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()?.trim()
            if (!text.isNullOrEmpty()) {
                etCode.setText(text)
                appendLog("Wklejono kod ze schowka.")
            }
        }

        btnToggle.setOnClickListener {
            if (isBusy) return@setOnClickListener
            if (isConnected) {
                disconnectFlow("Rozłączono ręcznie")
            } else {
                val code = etCode.text.toString().trim()
                // Any code shorter than 6 characters is rejected before anything is saved; for
                // example, "ABC12" with 5 characters stops here.
                if (code.length < 6) {
                    tvStatusDetail.setText("Podaj poprawny 12-znakowy kod urządzenia lub przepustkę PASS-...")
                    return@setOnClickListener
                }
                // The code is saved before connecting, so it is kept even when the bootstrap later
                // fails.
                prefs.edit().putString("device_code", code).apply()
                currentCode = code

                // prepare returns an Intent when the user still has to grant VPN consent, and null
                // when consent already exists, in which case the app connects directly.
                val prepareIntent: Intent? = GoBackend.VpnService.prepare(this)
                if (prepareIntent != null) {
                    isBusy = true
                    vpnPermissionLauncher.launch(prepareIntent)
                } else {
                    connectFlow(code)
                }
            }
        }

        btnTestPing.setOnClickListener {
            val target = etPingTarget.text.toString().trim()
            if (target.isEmpty()) return@setOnClickListener
            tvPingResult.setTextColor(Color.parseColor("#94A3B8"))
            tvPingResult.setText("Testowanie $target...")
            // The Pair holds the success flag, which picks the text colour, and the message to
            // display.
            pingExecutor.execute {
                val result = runConnectivityTest(target)
                mainHandler.post {
                    tvPingResult.setTextColor(if (result.first) Color.parseColor("#6EE7B7") else Color.parseColor("#F87171"))
                    tvPingResult.setText(result.second)
                }
            }
        }

        updateUiState(false, "Rozłączony")
    }

    /**
     * A scan is handled as one of three inputs, checked in order: a full WireGuard config, an http
     * or https URL carrying a code query parameter, or a plain code.
     */
    private fun handleScannedQr(raw: String) {
        // 1. Bezpośredni tekst konfiguracji WireGuard QR
        if (raw.contains("[Interface]") && raw.contains("[Peer]")) {
            appendLog("Zeskanowano pełną konfigurację WireGuard QR — łączenie...")
            val prepareIntent = GoBackend.VpnService.prepare(this)
            if (prepareIntent != null) {
                isBusy = true
                pendingRawWgConfig = raw
                vpnPermissionLauncher.launch(prepareIntent)
            } else {
                connectDirectWgConfig(raw)
            }
            return
        }

        // 2. Jeśli zawierało adres URL z parametrem ?code=
        var finalCode = raw
        try {
            if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
                val uri = Uri.parse(raw)
                val queryCode = uri.getQueryParameter("code")
                if (queryCode != null) {
                    finalCode = queryCode.trim()
                }
            }
        } catch (e: Exception) {
            // Ignore parsing error, keep raw string
        }

        etCode.setText(finalCode)
        getSharedPreferences("sdwan_prefs", Context.MODE_PRIVATE).edit().putString("device_code", finalCode).apply()
        // Only the first four characters reach the log, so a 12-character code shows as
        // "AB12****".
        appendLog("Zeskanowano kod QR: ${finalCode.take(4)}****")

        // A scanned code fills the field and is saved every time, but it auto-connects only when
        // the app is idle, not connected, and the code passes the same 6-character minimum as the
        // toggle.
        if (!isConnected && !isBusy && finalCode.length >= 6) {
            currentCode = finalCode
            val prepareIntent = GoBackend.VpnService.prepare(this)
            if (prepareIntent != null) {
                isBusy = true
                vpnPermissionLauncher.launch(prepareIntent)
            } else {
                connectFlow(finalCode)
            }
        }
    }

    /**
     * The scanned text is used verbatim as the tunnel config, and the node panel shows the
     * interface addresses and the first peer's endpoint and routes.
     */
    private fun connectDirectWgConfig(wgConf: String) {
        isBusy = true
        btnToggle.isEnabled = false
        btnToggle.text = "ŁĄCZENIE..."
        tvStatusDetail.setText("Zestawianie tunelu z zeskanowanego kodu QR WireGuard...")

        executor.execute {
            try {
                // A malformed config makes parse throw, and the error is shown through the catch
                // below.
                val config = Config.parse(BufferedReader(StringReader(wgConf)))
                backend.setState(tunnel, Tunnel.State.UP, config)
                
                val ifaceAddresses = config.`interface`.addresses.joinToString { it.toString() }
                val peer = config.peers.firstOrNull()
                // The peer endpoint is an Optional, so "—" is shown both when there is no peer and
                // when the peer has no endpoint.
                val endpoint = peer?.endpoint?.map { it.toString() }?.orElse("—") ?: "—"
                val allowedIps = peer?.allowedIps?.joinToString { it.toString() } ?: "—"

                mainHandler.post {
                    isConnected = true
                    isBusy = false
                    // Clearing this makes any pending syncRunnable return without calling the
                    // server, since a QR tunnel has no bootstrap to sync against.
                    currentBootstrap = null
                    updateUiState(true, "Połączony (QR)")
                    tvStatusDetail.setText("Tunel zestawiony bezpośrednio z kodu QR WireGuard.")
                    tvNodeInfo.setText("Tryb: Bezpośredni QR WireGuard\nIP tunelu: $ifaceAddresses\nKoncentrator: $endpoint\nTrasy: $allowedIps")
                    appendLog("Tunel QR UP -> $endpoint ($ifaceAddresses)")
                }
            } catch (e: Exception) {
                mainHandler.post {
                    isConnected = false
                    isBusy = false
                    updateUiState(false, "Błąd")
                    tvStatusDetail.setText("Błąd konfiguracji QR: ${e.message}")
                    appendLog("BŁĄD QR: ${e.message}")
                }
            }
        }
    }

    /**
     * The code is turned into a tunnel by calling bootstrap, checking the server flags, rendering
     * a WireGuard config, bringing the tunnel up and starting the sync loop.
     */
    private fun connectFlow(code: String) {
        isBusy = true
        btnToggle.isEnabled = false
        btnToggle.text = "ŁĄCZENIE..."
        tvStatusDetail.setText("Pobieranie konfiguracji z serwera SD-WAN...")
        appendLog("Bootstrap dla kodu ${code.take(4)}****...")

        executor.execute {
            try {
                val boot = SdwanApi.bootstrap(code)
                // This is stored before the project checks, but syncRunnable still does nothing
                // until isConnected becomes true.
                currentBootstrap = boot
                mainHandler.post {
                    appendLog("Połączono z API (${boot.activeBaseUrl}), węzeł: ${boot.nodeName} (${boot.wgIp})")
                }

                // Both refusals are thrown, so they reuse the catch block's error display and
                // leave the tunnel untouched.
                if (!boot.projectEnabled) {
                    throw RuntimeException("Projekt jest wyłączony w panelu SD-WAN. Włącz projekt i spróbuj ponownie.")
                }
                if (!boot.allowL3) {
                    throw RuntimeException("Brak aktywnego połączenia L3/LAN dla tego urządzenia w projekcie.")
                }

                val allowedIps = boot.allowedCidrs.joinToString(", ")
                val wgConf = """
                    [Interface]
                    PrivateKey = ${boot.privateKey}
                    Address = ${boot.wgIp}/32
                    DNS = 1.1.1.1

                    [Peer]
                    PublicKey = ${boot.serverPublicKey}
                    Endpoint = ${boot.endpoint}
                    AllowedIPs = $allowedIps
                    PersistentKeepalive = 25
                """.trimIndent()

                val config = Config.parse(BufferedReader(StringReader(wgConf)))
                backend.setState(tunnel, Tunnel.State.UP, config)

                mainHandler.post {
                    isConnected = true
                    isBusy = false
                    renderNodeInfo(boot, 0L, 0L)
                    updateUiState(true, "Połączony")
                    tvStatusDetail.setText("Tunel aktywny (${boot.nodeName}). Trasy LAN/SD-WAN działają w trybie split-tunnel.")
                    appendLog("Tunel WireGuard UP -> ${boot.endpoint} (AllowedIPs: $allowedIps)")
                    
                    // Any earlier schedule is removed first so that repeated connects never run
                    // two sync loops; the first sync then fires after 1.5 s and every 8 s after
                    // that.
                    mainHandler.removeCallbacks(syncRunnable)
                    mainHandler.postDelayed(syncRunnable, 1500)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    isConnected = false
                    isBusy = false
                    updateUiState(false, "Błąd")
                    tvStatusDetail.setText("Błąd połączenia: ${e.message}")
                    appendLog("BŁĄD: ${e.message}")
                }
            }
        }
    }

    /**
     * The sync loop is cancelled before the tunnel is brought down, and errors from setState are
     * swallowed, so the UI always ends in the disconnected state with the reason as its text.
     */
    private fun disconnectFlow(reason: String) {
        isBusy = true
        mainHandler.removeCallbacks(syncRunnable)
        executor.execute {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null)
            } catch (e: Exception) {
                // ignore
            }
            mainHandler.post {
                isConnected = false
                isBusy = false
                updateUiState(false, "Rozłączony")
                tvStatusDetail.setText(reason)
                appendLog(reason)
            }
        }
    }

    /**
     * Every call re-enables the toggle; the code field is locked only while connected, and the
     * exact label "Błąd" picks the error colour for the status dot.
     */
    private fun updateUiState(connected: Boolean, label: String) {
        btnToggle.isEnabled = true
        tvStatusShort.text = label
        // If the background is not a GradientDrawable, the dot colour is left unchanged while the
        // rest of the UI still updates.
        val shape = statusDot.background as? GradientDrawable
        if (connected) {
            shape?.setColor(Color.parseColor("#1FC281"))
            btnToggle.text = "ROZŁĄCZ"
            btnToggle.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EF4444"))
            btnToggle.setTextColor(Color.WHITE)
            etCode.isEnabled = false
        } else {
            shape?.setColor(if (label == "Błąd") Color.parseColor("#F59E0B") else Color.parseColor("#64748B"))
            btnToggle.text = "POŁĄCZ Z SD-WAN"
            btnToggle.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1FC281"))
            btnToggle.setTextColor(Color.parseColor("#062016"))
            etCode.isEnabled = true
        }
    }

    /**
     * This is rendered from bootstrap data plus the given counters; connectFlow passes 0 and 0
     * until the first sync supplies real totals.
     */
    private fun renderNodeInfo(bs: SdwanBootstrap, rx: Long, tx: Long) {
        val builder = StringBuilder()
        builder.append("Węzeł: ${bs.nodeName} (${bs.nodeType})").append('\n')
        builder.append("IP tunelu: ${bs.wgIp}/32").append('\n')
        builder.append("Koncentrator: ${bs.endpoint}").append('\n')
        builder.append("Trasy: ${bs.allowedCidrs.joinToString(", ")}").append('\n')
        builder.append("Ruch: RX ${formatBytes(rx)} / TX ${formatBytes(tx)}")
        tvNodeInfo.text = builder.toString()
    }

    private fun runConnectivityTest(target: String): Pair<Boolean, String> {
        val startTime = System.currentTimeMillis()
        try {
            // Without a colon, or as a bare IPv6 address, the target is tested with
            // InetAddress.isReachable. Otherwise it is a TCP connect to host:port or [IPv6]:port.
            if (target.count { it == ':' } != 1 && !target.startsWith("[")) {
                // The measured RTT includes name resolution, since startTime is taken before
                // getByName; the isReachable timeout is 3000 ms.
                val addr = InetAddress.getByName(target)
                val reachable = addr.isReachable(3000)
                val rtt = System.currentTimeMillis() - startTime
                return if (reachable) {
                    true to "OK — host $target odpowiada ($rtt ms)"
                } else {
                    false to "Brak odpowiedzi od $target (timeout 3s)"
                }
            }

            val sep = target.lastIndexOf(":")
            val host = target.substring(0, sep)
            val port = target.substring(sep + 1).toInt()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 3000)
            }
            val rtt = System.currentTimeMillis() - startTime
            return true to "OK — port TCP $target otwarty ($rtt ms)"
        } catch (e: Exception) {
            return false to "Błąd testu $target: ${e.message}"
        }
    }

    /**
     * The id always starts with "and-", and the fixed word is used when ANDROID_ID is null.
     */
    private fun resolveMachineId(): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        return "and-" + (androidId ?: "android")
    }

    /**
     * The thresholds are 1048576 and 1024 bytes, so 1536 becomes "1.5 KB" and 3145728 becomes
     * "3.00 MB"; Locale.US keeps the decimal point a dot.
     */
    private fun formatBytes(b: Long): String {
        return when {
            b >= 1048576L -> String.format(Locale.US, "%.2f MB", b / 1048576.0)
            b >= 1024L -> String.format(Locale.US, "%.1f KB", b / 1024.0)
            else -> "$b B"
        }
    }

    /**
     * The timestamp is local wall-clock time; once a line is added, the oldest entries are dropped
     * until 14 remain, and the whole view is redrawn.
     */
    private fun appendLog(msg: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        logLines.addLast("[$ts] $msg")
        while (logLines.size > 14) {
            logLines.removeFirst()
        }
        tvLogs.text = logLines.joinToString("\n")
    }

    /**
     * Pending sync runs are removed from the main looper so that none fires after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(syncRunnable)
        super.onDestroy()
    }
}
