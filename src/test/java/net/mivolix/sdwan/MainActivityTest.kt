/*
 * Drives MainActivity through its own views: helpers type, click and answer the screens the app
 * starts for a result (VPN consent, QR scanner), then settle idles the main looper until an
 * expected text shows while the app's executors run. TestPanel answers the panel calls on port
 * 5000 from a devices file a test may change, and the GoBackend shadow plays the tunnel. State
 * shared across the activity lives in the sdwan_prefs file, TestPanel's data and last sync,
 * ShadowVpnService's prepare result and ShadowGoBackend's static byte counters. Each test calls
 * start or connect before any helper that reads activity.
 */
package net.mivolix.sdwan

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.ShadowGoBackend
import com.wireguard.android.backend.Tunnel
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The preferences file the app uses, so a test can seed a code before start and read back what
     * a connect saved.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sdwan_prefs", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity
    /**
     * A complete WireGuard config for a scan; the QR test shows the app raising it directly,
     * without the panel.
     */
    private val wgQrConfig =
        "[Interface]\nPrivateKey = sE8Bufs3/llS1RSRzFRhx8GdodqQS+Bw2gdSUSsqXhd=\nAddress = 10.200.0.30/32\n" +
        "[Peer]\nPublicKey = fOp6BA2khPMMsARRncL+dXB1sO1z0VRoanNi4fznT3Q=\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 10.100.2.0/24\n"

    /**
     * Before each test TestPanel goes back to the shipped devices with no last sync, and a null
     * prepare result tells the app the VPN consent is already granted, so toggling connects
     * without a consent screen.
     */
    @Before
    fun consentGiven() {
        TestPanel.reset()
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun startShowsSavedCodeAndIdleState() {
        // commit writes at once, so the code is stored before the activity is created.
        prefs.edit().putString("device_code", "A1B2C3D4E5F6").commit()
        start()
        assertEquals("A1B2C3D4E5F6", text(R.id.etDeviceCode))
        assertEquals("Rozłączony", text(R.id.tvStatusShort))
        assertEquals("POŁĄCZ Z SD-WAN", text(R.id.btnToggleVpn))
        assertEquals(0xFF64748B.toInt(), dotColor())
    }

    @Test
    fun pasteTakesTrimmedClipboardText() {
        start()
        type(R.id.etDeviceCode, "OLD")
        click(R.id.btnPaste)
        // An empty clipboard leaves the typed text in place.
        assertEquals("OLD", text(R.id.etDeviceCode))

        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("code", " A1B2C3D4E5F6 \n"))
        click(R.id.btnPaste)
        // Spaces and the trailing newline around the clipboard text are dropped.
        assertEquals("A1B2C3D4E5F6", text(R.id.etDeviceCode))
        assertTrue(text(R.id.tvLogs).endsWith("Wklejono kod ze schowka."))
    }

    @Test
    fun connectAsksConsentThenRaisesSplitTunnelFromPanel() {
        // A non-null prepare intent makes the app open the consent screen before any tunnel comes
        // up.
        ShadowVpnService.setPrepareResult(Intent())
        start()
        scan(wgQrConfig)
        // Cancels the consent screen the scanned config asked for, so the code connect below has
        // to ask again.
        answer(Activity.RESULT_CANCELED)
        type(R.id.etDeviceCode, "A1B2C3D4E5F6")
        click(R.id.btnToggleVpn)
        answer(Activity.RESULT_OK)

        // Connecting runs off the main thread, so the result is awaited rather than read at once.
        settle { text(R.id.tvStatusShort) == "Połączony" }
        assertEquals(Tunnel.State.UP, tunnelState())
        assertEquals("A1B2C3D4E5F6", prefs.getString("device_code", null))
        assertTrue(text(R.id.tvNodeInfo).startsWith("Węzeł: Telefon serwisowy (phone)\nIP tunelu: 10.200.0.21/32"))
        assertTrue(text(R.id.tvLogs).endsWith("(AllowedIPs: 10.200.0.0/24, 10.254.0.0/16, 192.168.10.0/24, 10.100.2.0/24)"))
    }

    @Test
    fun syncReportsTrafficAndPanelKillSwitchStopsTunnel() {
        connect("A1B2C3D4E5F6")
        // Counters the shadow reports for each peer: 1536 shows as 1.5 KB (1536 / 1024) and
        // 3145728 as 3.00 MB (3145728 / 1048576).
        ShadowGoBackend.rxBytes = 1536
        ShadowGoBackend.txBytes = 3145728
        // Advancing the looper clock by 1.5 s runs the app's delayed tasks due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        settle { text(R.id.tvNodeInfo).endsWith("Ruch: RX 1.5 KB / TX 3.00 MB") }
        val sync = TestPanel.server.lastSync!!
        assertEquals("A1B2C3D4E5F6", sync.getString("code"))
        assertEquals(3145728L, sync.getLong("tx_bytes"))
        assertTrue(sync.getString("machine_id").startsWith("and-"))

        TestPanel.reset { it.getJSONObject("A1B2C3D4E5F6").put("allow_l3", false) }
        // 8 s of looper time reaches the next periodic sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        settle { text(R.id.tvStatusDetail) == "Projekt wstrzymany w panelu" }
        assertEquals("Rozłączony", text(R.id.tvStatusShort))
        assertEquals(Tunnel.State.DOWN, tunnelState())
    }

    @Test
    fun toggleWhileConnectedDisconnects() {
        connect("A1B2C3D4E5F6")
        click(R.id.btnToggleVpn)
        settle { text(R.id.tvStatusDetail) == "Rozłączono ręcznie" }
        assertEquals(Tunnel.State.DOWN, tunnelState())
        assertEquals("POŁĄCZ Z SD-WAN", text(R.id.btnToggleVpn))
        assertTrue(text(R.id.tvLogs).endsWith("Rozłączono ręcznie"))
        // A manual disconnect must also stop the periodic sync.
        assertNoSync()
    }

    @Test
    fun connectErrorsLeaveTunnelDown() {
        start()
        // A five-character code is refused before any request.
        type(R.id.etDeviceCode, "ABC12")
        click(R.id.btnToggleVpn)
        assertTrue(text(R.id.tvStatusDetail).startsWith("Podaj poprawny"))

        ShadowVpnService.setPrepareResult(Intent())
        type(R.id.etDeviceCode, "A1B2C3D4E5F6")
        click(R.id.btnToggleVpn)
        answer(Activity.RESULT_CANCELED)
        // Cancelled consent sets its own short status; the null prepare result is then put back
        // for the codes below.
        assertEquals("Brak zgody VPN", text(R.id.tvStatusShort))
        ShadowVpnService.setPrepareResult(null)

        for ((code, detail) in listOf(
            "UNKNOWN00000" to "Błąd połączenia: HTTP 404: Nieznany kod urządzenia.",
            "OFFPROJECT01" to "Błąd połączenia: Projekt jest wyłączony",
            "NOL3DEVICE01" to "Błąd połączenia: Brak aktywnego połączenia L3/LAN",
        )) {
            type(R.id.etDeviceCode, code)
            click(R.id.btnToggleVpn)
            settle { text(R.id.tvStatusDetail).startsWith(detail) }
            assertEquals("Błąd", text(R.id.tvStatusShort))
            assertEquals(0xFFF59E0B.toInt(), dotColor())
        }
        assertEquals(Tunnel.State.DOWN, tunnelState())
    }

    @Test
    fun scanResultsConnectOrFillTheCode() {
        start()
        scan(null)
        assertTrue(text(R.id.tvLogs).endsWith("Anulowano skanowanie QR."))

        // A config whose private key can't be parsed ends in a config error.
        scan("[Interface]\nPrivateKey = zły\n[Peer]\n")
        settle { text(R.id.tvStatusDetail).startsWith("Błąd konfiguracji QR") }

        // Text that is neither a config nor a valid code only fills the field and shows an error.
        scan("ABC")
        assertEquals("ABC", text(R.id.etDeviceCode))
        assertEquals("Błąd", text(R.id.tvStatusShort))

        // A link with code= in its query connects with that code, saves it and logs it with all
        // but the first four characters masked.
        scan("https://portal.example/join?code=A1B2C3D4E5F6")
        settle { text(R.id.tvStatusShort) == "Połączony" }
        assertEquals("A1B2C3D4E5F6", prefs.getString("device_code", null))
        assertTrue(text(R.id.tvLogs).contains("Zeskanowano kod QR: A1B2****"))

        // The config connects on its own: node info lists the interface address, the peer endpoint
        // and its AllowedIPs, and no sync reaches the panel.
        scan(wgQrConfig)
        settle { text(R.id.tvStatusShort) == "Połączony (QR)" }
        assertEquals(
            "Tryb: Bezpośredni QR WireGuard\nIP tunelu: 10.200.0.30/32\nKoncentrator: 127.0.0.1:51820\nTrasy: 10.100.2.0/24",
            text(R.id.tvNodeInfo),
        )
        assertNoSync()
    }

    @Test
    fun connectivityTestReportsReachabilityAndTcpPorts() {
        start()
        click(R.id.btnTestPing)
        // An empty target leaves the result blank.
        assertEquals("", text(R.id.tvPingResult))

        // A bare host gets a reachability check and host:port a TCP connect; port 5000 answers
        // because TestPanel listens there, port 1 refuses, and a port that is not a number fails
        // in its parse.
        for ((target, result) in listOf(
            "127.0.0.1" to "OK — host 127.0.0.1 odpowiada",
            "localhost:5000" to "OK — port TCP localhost:5000 otwarty",
            "127.0.0.1:1" to "Błąd testu 127.0.0.1:1: Connection refused",
            "localhost:http" to "Błąd testu localhost:http: For input string",
        )) {
            type(R.id.etPingTarget, target)
            click(R.id.btnTestPing)
            settle { text(R.id.tvPingResult).startsWith(result) }
            val color = activity.findViewById<TextView>(R.id.tvPingResult).currentTextColor
            assertEquals(if (result.startsWith("OK")) 0xFF6EE7B7.toInt() else 0xFFF87171.toInt(), color)
        }
    }

    private fun start() {
        // setup runs the activity through create, start and resume; each call replaces the
        // activity the helpers read.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun connect(code: String) {
        start()
        type(R.id.etDeviceCode, code)
        click(R.id.btnToggleVpn)
        settle { text(R.id.tvStatusShort) == "Połączony" }
    }

    /** Answers the screen that the app started for a result: the VPN consent or the QR scanner. */
    private fun answer(resultCode: Int, data: Intent? = null) {
        // receiveResult delivers the result to onActivityResult with the request code the app used
        // for that intent.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
    }

    private fun scan(contents: String?) {
        click(R.id.btnScanQr)
        answer(if (contents == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
    }

    /** Runs the main looper until [done] holds, while the app's executors work in the background. */
    private fun settle(done: () -> Boolean) {
        // At most 500 rounds of idling plus a 20 ms sleep, about 10 s of sleeping, before failing
        // with the status and log in the message.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; status: ${text(R.id.tvStatusDetail)}; log: ${text(R.id.tvLogs)}")
    }

    /** Lets 20 s pass, then checks that no control sync reached the panel. */
    private fun assertNoSync() {
        // 20 s of looper time covers more than two 8 s sync periods; the check then waits until
        // the private executor has run an empty task submitted after the idling.
        TestPanel.reset()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        ReflectionHelpers.getField<ExecutorService>(activity, "executor").submit {}.get()
        assertNull(TestPanel.server.lastSync)
    }

    /**
     * The shadow reports UP only for the tunnel it holds, read here from the activity's private
     * fields.
     */
    private fun tunnelState(): Tunnel.State =
        ReflectionHelpers.getField<GoBackend>(activity, "backend").getState(ReflectionHelpers.getField(activity, "tunnel"))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun type(id: Int, value: String) = activity.findViewById<TextView>(id).setText(value)

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun dotColor() = (activity.findViewById<View>(R.id.statusDot).background as GradientDrawable).color!!.defaultColor
}
