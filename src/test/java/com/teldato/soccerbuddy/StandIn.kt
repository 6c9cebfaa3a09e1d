package com.teldato.soccerbuddy

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The backend stand-in (stubs/Backend.java), started once per test JVM as its own process, naming the
 * card and the Google Play purchase tokens that the tests pay with; any other answers unpaid.
 */
object StandIn {
    private var process: Process? = null
    val log = File("target/stub.log")

    @Synchronized
    fun start(paying: List<String> = listOf("4111111111111111", "token-google", "token-play")) {
        if (process != null) return
        process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java", "target/stub.p12", "buddystub",
            "7.99", "3.49", "1", "0") + paying)
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        waitUntil(60000, idle = false) { answers() }
    }

    @Synchronized
    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
        waitUntil(idle = false) { !answers() }
    }

    /** Runs [test] with, in the stand-in's place, a server that answers [body] to every request, or that never answers. */
    fun instead(body: String?, test: () -> Unit) {
        stop()
        val server = if (body == null) ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")) else {
            val keys = KeyStore.getInstance("PKCS12").apply { load(File("target/stub.p12").inputStream(), "buddystub".toCharArray()) }
            val ssl = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "buddystub".toCharArray()) }.keyManagers, null, null)
            }
            val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            https.httpsConfigurator = HttpsConfigurator(ssl)
            val bytes = body.toByteArray()
            https.createContext("/") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { o -> o.write(bytes) } }
            https.start()
            Closeable { https.stop(0) }
        }
        try {
            test()
        } finally {
            server.close()
            start()
        }
    }

    private fun answers() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (e: IOException) {
        false
    }

    /** A request of the test's own, as the web pages or another device would send it. */
    fun post(url: String, body: String, json: Boolean = false): Pair<String, String?> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", if (json) "application/json" else "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(body.toByteArray()) }
        return Pair(c.inputStream.bufferedReader().readText(), c.getHeaderField("Set-Cookie"))
    }

    /** A card subscriber, registered as a device would register it. */
    fun subscriber(email: String, number: String = "4111 1111 1111 1111"): String {
        post("https://app-vendor.example/ajax/buddy_stripe_reg_ajax.php", """{"stage":2,"email":"$email","firstname":"Anna",
            "lastname":"Berg","p1":"password1","p2":"password1","number":"$number","expire":"12/40","code":"123"}""", true)
        return email
    }
}

/** Runs the main looper until [what] holds, as Volley's answers arrive on it. */
fun waitUntil(millis: Long = 10000, idle: Boolean = true, what: () -> Boolean) {
    val until = System.currentTimeMillis() + millis
    while (true) {
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        if (what()) return
        check(System.currentTimeMillis() < until) { "timed out" }
        Thread.sleep(20)
    }
}

val Dialog.message: String get() = findViewById<TextView>(R.id.textMessage).text.toString()

fun latestMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.message
