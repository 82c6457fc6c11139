/*
 * Each loop pass waits up to 100 ms for a line from a queue that a daemon thread fills from
 * standard input, or sleeps while a wait lasts, then advances the main looper 100 ms, runs the
 * action and prints the screen only when its text changed. End of input queues quit, which stops
 * the panel.
 */
package net.mivolix.sdwan.stubs

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.wireguard.android.backend.ShadowGoBackend
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import net.mivolix.sdwan.MainActivity
import net.mivolix.sdwan.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Stand-in for the phone that hosts the app: Robolectric opens MainActivity with the panel
 * stand-in on port 5000 and the WireGuard device stand-in, prints the screen whenever it changes,
 * and takes a user's actions from standard input, one a line (`help` lists them). The main looper
 * runs in real time.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val panel = PanelStandIn(File("stubs/panel/devices.json")).start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fields = mapOf("code" to R.id.etDeviceCode, "ping" to R.id.etPingTarget)
        val buttons = mapOf("paste" to R.id.btnPaste, "scan" to R.id.btnScanQr, "toggle" to R.id.btnToggleVpn, "test" to R.id.btnTestPing)
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(input::put)
            input.put("quit")
        }
        var waitUntil = 0L
        var shown = ""
        while (true) {
            val line = if (System.currentTimeMillis() < waitUntil) null.also { Thread.sleep(100) } else input.poll(100, TimeUnit.MILLISECONDS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val (cmd, arg) = line.orEmpty().trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "" -> {}
                    "quit" -> break
                    "type" -> arg.split(" ", limit = 2).let { activity.findViewById<EditText>(fields.getValue(it[0])).setText(it.getOrElse(1) { "" }) }
                    "click" -> activity.findViewById<Button>(buttons.getValue(arg)).performClick()
                    "clip" -> activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("code", arg))
                    "result" -> answer(activity, arg.replace("\\n", "\n"))
                    "traffic" -> arg.split(" ").let { ShadowGoBackend.rxBytes = it[0].toLong(); ShadowGoBackend.txBytes = it[1].toLong() }
                    "wait" -> waitUntil = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()
                    else -> println(HELP)
                }
            } catch (e: RuntimeException) {
                // A mistyped action; anything else the app threw ends the run, as it would on a phone.
                if (e is NoSuchElementException || e is IndexOutOfBoundsException || e is NumberFormatException) println(HELP) else throw e
            }
            screen(activity).takeIf { it != shown }?.let { println(it); shown = it }
        }
        panel.stop()
    }

    /** Answers the screen the app started for a result: the QR scanner or the VPN consent. */
    private fun answer(activity: Activity, arg: String) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return println("(no screen is waiting for a result)")
        // Any reply but empty or cancel counts as OK, and an OK on a screen other than the scanner
        // is taken as the VPN consent.
        val ok = arg.isNotEmpty() && arg != "cancel"
        // Once granted, Android remembers the VPN consent and stops asking.
        if (ok && started.intent.action != "com.google.zxing.client.android.SCAN") ShadowVpnService.setPrepareResult(null)
        val data = Intent().putExtra("SCAN_RESULT", arg)
        shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    private fun screen(activity: Activity): String {
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        fun hex(color: Int) = "#%06X".format(color and 0xFFFFFF)
        val dot = (activity.findViewById<View>(R.id.statusDot).background as GradientDrawable).color!!.defaultColor
        val toggle = activity.findViewById<Button>(R.id.btnToggleVpn)
        val ping = activity.findViewById<TextView>(R.id.tvPingResult)
        return """----------------------------------------
            |code: [${text(R.id.etDeviceCode)}]   (paste) (scan)
            |(toggle: ${toggle.text}${if (toggle.isEnabled) "" else ", disabled"})
            |status: ● ${hex(dot)} ${text(R.id.tvStatusShort)}
            |${text(R.id.tvStatusDetail)}
            |${text(R.id.tvNodeInfo)}
            |ping: [${text(R.id.etPingTarget)}] (test)  ${hex(ping.currentTextColor)} ${ping.text}
            |log:
            |${text(R.id.tvLogs)}""".trimMargin()
    }

    private companion object {
        const val HELP = """type code|ping TEXT   fill a field
click paste|scan|toggle|test
clip TEXT             put TEXT on the clipboard
result TEXT|cancel    answer the screen the app opened: the scanner with TEXT (\n for a new line), the VPN consent with ok
traffic RX TX         the tunnel's byte counters
wait SECONDS          take no input for a while (the panel sync runs every 8 s)
quit"""
    }
}
